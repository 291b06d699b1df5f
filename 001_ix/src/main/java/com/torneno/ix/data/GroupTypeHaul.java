/*
 * Carries one group type and its attribute definitions between export and import. populate fetches
 * the type. create saves it and then adds each attribute to the new id. update saves the type's
 * own fields and then reconciles attributes with the stored ones in two passes. Stored attributes
 * missing from the import, or differing in type, are deleted, while kept ones with a different
 * default value only raise a warning. Imported attributes that the re-fetched type lacks are then
 * added.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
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
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType()
public class GroupTypeHaul extends Haul<Long,String> {

  private GroupType groupType;

  @Override
  public LocaleString getName() {
    // Null until a group type has been set.
    return groupType == null ? null : new LocaleString(groupType.getGroupTypeName());
  }

  @XmlElement
  @HasForeignKeys
  public GroupType getGroupType() {
    return groupType;
  }

  public void setGroupType(GroupType groupType) {
    this.groupType = groupType;
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext context, Long id, String name, ExportDriver driver) throws AppianException {
    GroupTypeService groupTypeService = ServiceLocator.getGroupTypeService(context);
    groupType = groupTypeService.getGroupType(id);
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext context, String uuid, ImportDriver driver) throws AppianException {
    GroupTypeService gts = ServiceLocator.getGroupTypeService(context);
    groupType.setUuid(uuid);
    groupType.setCreator(context.getIdentity().getIdentity());
    // Attributes are added one at a time after the type exists, because addAttribute needs the new
    // id. A null array adds none.
    Long groupTypeId = gts.createGroupType(groupType);

    Attribute[] attributes = groupType.getAttributes();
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
    groupType.setId(id);
    groupType.setUuid(uuid);
    // Attribute changes are not left to this call; the passes below apply them.
    gts.updateGroupType(groupType);

    // Get the attributes from the group type we are importing and the group type we already have
    Attribute[] newAttributes = groupType.getAttributes();
    if (newAttributes == null) {
      // Null arrays are treated as empty, so the loops and lookups below need no null checks.
      newAttributes = new Attribute[0];
    }
    Attribute[] oldAttributes = gts.getGroupType(id).getAttributes();
    if (oldAttributes == null) {
      oldAttributes = new Attribute[0];
    }

    // Checking all old attributes against all new attributes
    for (Attribute oldAttribute : oldAttributes) {
      String attrName = oldAttribute.getName();
      Attribute newAttribute = Attribute.findAttributeByName(newAttributes, attrName);

      // Kept when the name exists with an equal type, and the stored default value is left as it
      // is.
      if ((newAttribute != null) && oldAttribute.getType().equals(newAttribute.getType())) {
        Object existingValue = oldAttribute.getValue();
        Object newValue = newAttribute.getValue();

        // True when the values differ. A stored null against an imported "x" warns, as does a
        // stored "a" against an imported null, because equals(null) is false. Both null is silent.
        if ((existingValue == null && newValue != null) || (existingValue != null && !existingValue.equals(newValue))) {
          ValidationItem msg = new ValidationItem(ValidationCode.IX_GROUP_TYPE_ATTR_DEFAULT_VALUE_INGORED, new Object[] { oldAttribute.getName(), oldAttribute.getType(), existingValue, newValue });
          // The warning is added to the import's diagnostics under this type's uuid and id, and
          // the update carries on.
          driver.getDiagnostics().add(Type.GROUP_TYPE, uuid, id, new Diagnostic(Diagnostic.Level.WARN, msg));
        }
      } else {
        // If new attribute doesn't exist or type has changed, remove old attribute
        gts.deleteAttribute(id, attrName);
      }
    }

    // re-fetch any not deleted old attributes from the database
    oldAttributes = gts.getGroupType(id).getAttributes();
    // Null is again treated as empty for the lookup below.
    if (oldAttributes == null) {
      oldAttributes = new Attribute[0];
    }

    // Checking all new attributes against all old attributes
    for (Attribute newAttribute : newAttributes) {
      String attrName = newAttribute.getName();
      Attribute oldAttribute = Attribute.findAttributeByName(oldAttributes, attrName);

      // The re-fetch matters here. An attribute deleted for a type change, such as "size" stored
      // as text and imported as a number, is now absent and gets re-added with the imported type.
      if (oldAttribute == null) {
        // If old attribute doesn't exist, create new attribute
        gts.addAttribute(id, newAttribute);
      }
    }
    return id;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(groupType).toString();
  }
}
