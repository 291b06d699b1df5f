/*
 * Carries one group type through export and import as an XML-bound haul keyed by a Long id and a
 * String uuid. On export, populate takes the group type from the driver's haul data cache and only
 * queries the group type service by id when the cache has none. On import, create stores the
 * unmarshalled group type under the given uuid, sets the caller as creator, and then adds its
 * attributes. update overwrites the stored group type and then reconciles its attributes in two
 * passes against the stored state. getName is derived from the held group type, so it is null
 * until one is set or populated.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.personalization.Attribute;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeService;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType
@XmlSeeAlso({GroupType.class})
public class GroupTypeHaul extends Haul<Long, String> {

    private GroupType groupType;

    @Override
    @XmlTransient
    public LocaleString getName() {
        // The name is read fresh from the held group type on each call, so it follows any later
        // setGroupType.
        return groupType == null ? null : new LocaleString(groupType.getGroupTypeName());
    }

    @XmlElement
    @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
    public GroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(GroupType groupType) {
        this.groupType = groupType;
    }

    @Override
    protected void populate(ServiceManager manager, ServiceContext context, Long id, String uuid, ExportDriver driver) throws AppianException {

        // The cache is keyed by uuid, while the fallback below is keyed by id, so both must
        // identify the same group type.
        groupType = (GroupType)driver.getHaulDataCache().getObject(Type.GROUP_TYPE, uuid);

        // If GroupType wasn't part of bundle
        if (groupType == null) {
            // look up GroupType directly
            GroupTypeService groupTypeService = ServiceLocator.getGroupTypeService(context);
            groupType = groupTypeService.getGroupType(id);
        }
    }

    @Override
    protected Long create(ServiceManager manager, ServiceContext context, String uuid, ImportDriver driver) throws AppianException {
        GroupTypeService gts = ServiceLocator.getGroupTypeService(context);

        // The unmarshalled group type is changed in place, so it must already be set before create
        // runs; the creator is the identity from the import context.
        groupType.setUuid(uuid);
        groupType.setCreator(context.getIdentity().getIdentity());

        // The attributes are added in separate calls that use the id returned here, so they can
        // only be added after creation.
        Long groupTypeId = gts.createGroupType(groupType);

        // Add each attribute to the newly created GroupType
        Attribute[] attributes = groupType.getAttributes();
        // A null attribute array means the new group type gets no attributes.
        if (attributes != null) {
            for (Attribute attr : attributes) {
                gts.addAttribute(groupTypeId, attr);
            }
        }
        return groupTypeId;
    }

    @Override
    protected Long update(ServiceManager manager, ServiceContext context, String uuid, Long id, ImportDriver driver) throws AppianException {

        GroupTypeService gts = ServiceLocator.getGroupTypeService(context);

        // The existing id and the uuid are written onto the imported object before
        // updateGroupType, so the update targets the stored record.
        groupType.setId(id);
        groupType.setUuid(uuid);

        gts.updateGroupType(groupType);

        /**
         * Attributes missing from the imported GroupType are deleted locally. This can lead to
         * group type inconsistencies.
         */
        Attribute[] newAttributes = groupType.getAttributes();
        // Turning null into an empty array means an import with no attributes deletes every stored
        // attribute in the loop below.
        if (newAttributes == null) {
            newAttributes = new Attribute[0];
        }

        // Obtain the currently stored state and delete out of sync attributes
        Attribute[] oldAttributes = gts.getGroupType(id).getAttributes();
        // A stored group type with no attributes skips the delete pass.
        if (oldAttributes == null) {
            oldAttributes = new Attribute[0];
        }
        for (Attribute oldAttribute : oldAttributes) {
            String attrName = oldAttribute.getName();
            // Attributes are matched by name only. For example, a stored text attribute "region"
            // against an imported number attribute "region" is deleted here and then re-added by
            // the second pass.
            Attribute newAttribute = Attribute.findAttributeByName(newAttributes, attrName);

            // Delete attributes no longer present, or attributes whose type changed
            if (newAttribute == null || !oldAttribute.getType().equals(newAttribute.getType())) {
                gts.deleteAttribute(id, attrName);
            } else {
                
                // A changed default value is not applied; report it as a warning
            	Object existingValue = oldAttribute.getValue();
            	Object newValue = newAttribute.getValue();
            	// A warning is raised when the values differ in either direction, including a
            	// stored value against a null import. Two null values raise no warning, and the
            	// stored value stays as it is.
            	if ((existingValue == null &&  newValue != null) ||
					(existingValue != null && !existingValue.equals(newValue)))
            	{   
            		ValidationItem msg = new ValidationItem(ValidationCode.IX_GROUP_TYPE_ATTR_DEFAULT_VALUE_INGORED, 
            			new Object[] {
	            			oldAttribute.getName(), oldAttribute.getType(), 
	            			existingValue, newValue
            			});
            		// The warning is attached to this group type's uuid and id in the package
            		// diagnostics, and the import continues.
            		driver.getDiagnostics().addPackageDiagnostic(Type.GROUP_TYPE, uuid, id, new Diagnostic(Diagnostic.Level.WARN, msg));
            	}
            }
        }

        // Now, re-obtain the newly cleansed state and (re)add missing or deleted attributes
        oldAttributes = gts.getGroupType(id).getAttributes();
        if (oldAttributes == null) {
            oldAttributes = new Attribute[0];
        }
        for (Attribute newAttribute : newAttributes) {
            String attrName = newAttribute.getName();
            Attribute oldAttribute = Attribute.findAttributeByName(oldAttributes, attrName);

            // Add attributes newly added to the GroupType, or attributes which has been deleted or changed type
            if (oldAttribute == null) {
                gts.addAttribute(id, newAttribute);
            }
        }
        
        // The id passed in is returned unchanged, because an update never creates a new record.
        return id;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append(groupType)
            .toString();
    }
}
