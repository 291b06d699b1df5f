package com.torneno.ix.data;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.ag.GroupRoleMap;
import com.torneno.common.ClassUtils;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidPageException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.RecursiveRelationshipException;
import com.torneno.suiteapi.personalization.Attribute;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.personalization.RuleSet;
import com.torneno.suiteapi.portal.PageInfo;
import com.torneno.suiteapi.portal.PageNavigationService;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
/*
 * Controls which elements are output and in what order (on export).
 */
@XmlType(propOrder = { "group", "members", "admins", "ruleSet" })
//Informs JAXB runtime about the Group class.
@XmlSeeAlso({
	Group.class
})
public class GroupHaul extends Haul<Long, String> {

	private Group group;
	private Role members = new Role();
	private Role admins = new Role();
	private RuleSet ruleSet;

	@Override
	@XmlTransient
	public LocaleString getName() {
		return group == null ? null : new LocaleString(group.getGroupName());
	}

	@HasForeignKeys(breadcrumb = BreadcrumbText.groupMembershipRule)
	public RuleSet getRuleSet() {
		return ruleSet;
	}

	public void setRuleSet(RuleSet ruleSet) {
		this.ruleSet = ruleSet;
	}

	@HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@HasForeignKeys(breadcrumb = BreadcrumbText.groupMembers)
	public Role getMembers() {
		return members;
	}

	public void setMembers(Role members) {
		this.members = members;
	}

	@HasForeignKeys(breadcrumb = BreadcrumbText.groupAdmins)
	public Role getAdmins() {
		return admins;
	}

	public void setAdmins(Role admins) {
		this.admins = admins;
	}

	@Override
	protected void populate(ServiceManager manager, ServiceContext context,
			Long id, String uuid, ExportDriver driver) throws AppianException {

		String[] adminUsernames = null;
		ExtendedGroupService gs = (ExtendedGroupService) ServiceLocator.getService(context,
				"personalization-extended-group-service");

		GroupAndDirectReferences groupData = (GroupAndDirectReferences) driver.getHaulDataCache().getObject(Type.GROUP, uuid);
		if (groupData == null) {
			// Group was not part of bundle; look it up directly
			groupData = gs.getGroupAndDirectReferences(id);
			adminUsernames = gs.getDirectAdminUsernames(id);

			// Lookup home page using PAGE_NAVIGATION_SERVICE
			PageNavigationService pns = ServiceLocator.getPageNavigationService(context);
			PageInfo homePage = pns.getHomePageForGroup(id);
			if (homePage != null) {
				Long homePageId = homePage.getId();
				setGroupHomePageIdField(groupData.getGroup(), homePageId);
			}
		}

		group = groupData.getGroup();
		if(Group.NULL_PARENT_ID.equals(group.getParentId())) {
			group.setParentId(null);
		}

		Long[] memberGroupIds = groupData.getMemberGroupIds();
		Long[] adminGroupIds = groupData.getAdminGroupIds();

		members = new Role(null, new String[0], memberGroupIds);
		admins = new Role(null, adminUsernames, adminGroupIds);

		ruleSet = groupData.getRuleSet();
	}

	@Override
	protected Long create(ServiceManager manager, ServiceContext context,
			String uuid, ImportDriver driver)
			throws AppianException {
		GroupService gs = ServiceLocator.getGroupService(context);
		GroupTypeService gts = ServiceLocator.getGroupTypeService(context);
		String importerUsername = context.getIdentity().getIdentity();
		group.setUuid(uuid);
		group.setCreator(importerUsername);

        GroupType groupType = gts.getGroupType(group.getGroupTypeId());
        Attribute[] attributes = groupType.getAttributes();
        setAttributeValues(attributes, group.getAttributes());
        group.setAttributes(attributes);

		Long groupId = gs.createGroup(group);
		group.setId(groupId);

		setHomePage(context);

		addGroupMembersAndAdmins(context);

		if (!admins.getUsernames().contains(importerUsername)) {
			// immediately remove importer as admin, since not specified in haul file
			gs.removeAdminUsers(new String[]{importerUsername}, groupId);
		}

		saveOrUpdateRuleSet(ruleSet, groupId, gs);

		return groupId;
	}

	@Override
	protected void validateForUpdate(ServiceManager manager, ServiceContext sc, String uuid, Long id, Diagnostics diagnostics)
			throws AppianException {
        GroupService gs = ServiceLocator.getGroupService(sc);
        Group existingGroup = gs.getGroup(id);
        Attribute[] existingGroupAttributes = existingGroup.getAttributes();
        Attribute[] newGroupAttributes = group.getAttributes();
        validateGroupAttributes(existingGroupAttributes, newGroupAttributes);
	}

	@Override
	protected Long update(ServiceManager manager, ServiceContext context,
			String uuid, Long id, ImportDriver driver) throws AppianException {
		GroupService gs = ServiceLocator.getGroupService(context);

		group.setId(id);
		group.setUuid(uuid);
		// TODO REVISIT: What if the object is not owned by the importer, how to
		// best set the creator,
		// in particular if the username is not available
		group.setCreator(context.getIdentity().getIdentity());

		if (group.getParentId() == null) {
			group.setParentId(Group.NULL_PARENT_ID);
		}

		// Merge the imported attribute values into the existing group's attributes
		Group existingGroup = gs.getGroup(id);
		Attribute[] attributes = existingGroup.getAttributes();
        setAttributeValues(attributes, group.getAttributes());
        group.setAttributes(attributes);

		gs.updateGroup(group);

		setHomePage(context);

		addGroupMembersAndAdmins(context);

		saveOrUpdateRuleSet(ruleSet, id, gs);

		return id;
	}

    private void validateGroupAttributes(Attribute[] groupTypeAttrs, Attribute[] groupAttrsToValidate) throws AppianException {
		// If there is no attributes, it's fine
        if ((groupAttrsToValidate == null || groupAttrsToValidate.length == 0)) { return; }

        if (groupTypeAttrs == null || groupTypeAttrs.length == 0) { throw new MismatchedGroupAttributesException(groupTypeAttrs,
                groupAttrsToValidate); }

        for (int i = 0; i < groupAttrsToValidate.length; i++) {
            Attribute attr = groupAttrsToValidate[i];
            Attribute validAttr = Attribute.findAttributeByName(groupTypeAttrs, attr.getName());
            if (validAttr == null || !validAttr.getType().equals(attr.getType())) { throw new MismatchedGroupAttributesException(groupTypeAttrs,
                    groupAttrsToValidate); }
        }
    }

    /**
     * Sets the attribute's new value that is saved in the group file. If no attributes are provided in the group file,
     * those attributes are not saved. If the type doesn't match with the appropriate existing attribute, that attribute
     * is not saved.
     * 
     * @param attributesToUpdate List of attributes whose values need to be updated with the provided ones
     * @param newAttributes New attributes to update with. This is provided by the group file.
     */
	private void setAttributeValues(Attribute[] attributesToUpdate, Attribute[] newAttributes) {
        if (attributesToUpdate == null || newAttributes == null) { return; }
        for (Attribute attrToUpdate : attributesToUpdate) {
            Attribute newAttr = Attribute.findAttributeByName(newAttributes, attrToUpdate.getName());
            // If attribute provided by the group has matching name and type just update the value, otherwise
            // don't do anything at this time
            if (newAttr != null && newAttr.getType().equals(attrToUpdate.getType())) {
                attrToUpdate.setValue(newAttr.getValue());
            }
            // If no attribute exists in the group file, there is nothing to save
        }
	}

	private void addGroupMembersAndAdmins(ServiceContext sc)
			throws InvalidUserException, InvalidGroupException,
			PrivilegeException, RecursiveRelationshipException {
		Long id = group.getId();
		ExtendedGroupService egs = (ExtendedGroupService) ServiceLocator.getService(sc,
				"personalization-extended-group-service");

		// MEMBERS usernames and group ids
		Set<String> memberUsers = members.getUsernames();
		Set<Long> memberGroups = members.getGroupIds();

		egs.addMemberUsers(memberUsers.toArray(new String[memberUsers.size()]), id);
		egs.addMemberGroups(memberGroups.toArray(new Long[memberGroups.size()]), id);

		// ADMINS usernames and group ids
		Set<String> adminUsers = admins.getUsernames();
		Set<Long> adminGroups = admins.getGroupIds();

		// Admins are set through a role map
        GroupRoleMap roleMap = new GroupRoleMap();
		roleMap.setGroups(adminGroups.toArray(new Long[adminGroups.size()]));
		roleMap.setUsers(adminUsers.toArray(new String[adminUsers.size()]));
		egs.setRoleMap(id, roleMap);
	}

	private void setHomePage(ServiceContext sc) throws PrivilegeException, InvalidPageException {
		// If group home page id is set, then set the group home page using PAGE_NAVIGATION_SERVICE
		Long homePageId = getGroupHomePageIdField(group);
		if (homePageId != null) {
			PageNavigationService pns = ServiceLocator.getPageNavigationService(sc);
			pns.setHomePageForGroup(homePageId, group.getId());
		}
	}

	private void saveOrUpdateRuleSet(RuleSet ruleSet, Long groupId, GroupService gs) throws InvalidGroupException {
		if (ruleSet != null) {
		    // Point the rule set at the target group
		    ruleSet.setGroupId(groupId);
			gs.updateRuleSetForGroup(ruleSet);
		}
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("group", group)
				.append("ruleSet", ruleSet)
				.append("members", members)
				.append("admins", admins)
				.toString();
	}

	private static final String GROUP_FIELD_HOME_PAGE_ID = "homePageId";

	public static Long getGroupHomePageIdField(Group group) {
		try {
			return (Long) ClassUtils.getDeclaredFieldValue(Group.class, group, GROUP_FIELD_HOME_PAGE_ID);
		} catch (Exception e) {
			throw new IllegalStateException(
					"Could not get the value of the private field \"homePageId\" in the Group bean: " + group, e);
		}
	}

	public static void setGroupHomePageIdField(Group group, Long homePageId) {
		try {
			ClassUtils.setDeclaredField(Group.class, group, GROUP_FIELD_HOME_PAGE_ID, homePageId);
		} catch (Exception e) {
			throw new IllegalStateException(
					"Could not set the value of the private field \"homePageId\" in the Group bean: " + group, e);
		}
	}

}
