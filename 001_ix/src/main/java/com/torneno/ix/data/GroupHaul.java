/*
 * Carries one group between export and import. populate reads the group bean, its home page, its
 * direct member and admin users and groups, and its rule set into the fields that XML binding
 * writes in the propOrder sequence. create and update write those fields back. Attribute values
 * are copied onto attribute definitions the server already holds, and the group is saved. Then the
 * home page, members and admins, and rule set are applied, in that order, since each needs the
 * saved group id. populate turns Group.NULL_PARENT_ID into null and update puts it back, while the
 * home page id travels inside the group bean through a private field reached by reflection.
 */
package com.torneno.ix.data;

import com.torneno.common.ClassUtils;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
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

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType(propOrder = { "group", "members", "admins", "ruleSet" })
public class GroupHaul extends Haul<Long, String> {

  private Group group;
  // Initialized to empty roles, so code that reads them before populate or a setter runs gets a
  // Role rather than null.
  private Role members = new Role();
  private Role admins = new Role();
  private RuleSet ruleSet;

  // Name of the private Group field that holds the home page id, read and written only by the two
  // static reflection helpers at the end.
  private final static String GROUP_FIELD_HOME_PAGE_ID = "homePageId";

  @Override
  public LocaleString getName() {
    // Null until a group has been set, for example before populate runs.
    return group == null ? null : new LocaleString(group.getGroupName());
  }

  @HasForeignKeys
  public RuleSet getRuleSet() {
    return ruleSet;
  }
  public void setRuleSet(RuleSet ruleSet) {
    this.ruleSet = ruleSet;
  }

  @HasForeignKeys
  public Group getGroup() {
    return group;
  }
  public void setGroup(Group group) {
    this.group = group;
  }

  @HasForeignKeys
  public Role getMembers() {
    return members;
  }

  public void setMembers(Role members) {
    this.members = members;
  }

  @HasForeignKeys
  public Role getAdmins() {
    return admins;
  }

  public void setAdmins(Role admins) {
    this.admins = admins;
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext context, Long id, String name, ExportDriver driver) throws AppianException {

    GroupService gs = ServiceLocator.getGroupService(context);
    group = gs.getGroup(id);
    // The service marks a top-level group with NULL_PARENT_ID, and this stores it as null in the
    // exported bean instead.
    if (Group.NULL_PARENT_ID.equals(group.getParentId())) {
      group.setParentId(null);
    }

    PageNavigationService pns = ServiceLocator.getPageNavigationService(context);
    PageInfo homePage = pns.getHomePageForGroup(id);
    // With no home page the bean field is left unset, so setHomePage later reads null and makes no
    // call.
    if (homePage != null) {
      Long homePageId = homePage.getId();
      setGroupHomePageIdField(group, homePageId);
    }

    String[] memberUsernames = gs.getDirectMemberUsernames(id);
    Long[] memberGroupIds = gs.getDirectMemberGroupIds(id);
    String[] adminUsernames = gs.getDirectAdminUsernames(id);
    Long[] adminGroupIds = gs.getDirectAdminGroupIds(id);
    // Only direct users and groups are collected, and the first Role argument is left null.
    members = new Role(null, memberUsernames, memberGroupIds);
    admins = new Role(null, adminUsernames, adminGroupIds);

    ruleSet = gs.getRuleSetForGroup(id);
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext context, String uuid, ImportDriver driver) throws AppianException {

    GroupService gs = ServiceLocator.getGroupService(context);
    GroupTypeService gts = ServiceLocator.getGroupTypeService(context);

    // Identity of the importing user, recorded as creator and checked below to decide whether to
    // take away their admin role.
    String importerUsername = context.getIdentity().getIdentity();
    group.setUuid(uuid);
    group.setCreator(importerUsername);

    // Values are laid onto the group type's own attribute definitions. Only attributes the type
    // defines are saved, and imported attributes that match none by name and type are dropped. If
    // the type has no attributes, setAttributeValues does nothing and the group gets null.
    GroupType groupType = gts.getGroupType(group.getGroupTypeId());
    Attribute[] attributes = groupType.getAttributes();
    setAttributeValues(attributes, group.getAttributes());
    group.setAttributes(attributes);

    Long groupId = gs.createGroup(group);
    // The id must be on the bean before the next steps, which read group.getId() or groupId.
    group.setId(groupId);

    setHomePage(context);

    addGroupMembersAndAdmins(context);

    // If importing admin is not in the admin role, remove them from the admin role
    if (!admins.getUsernames().contains(importerUsername)) {
      gs.removeAdminUsers(new String[] { importerUsername }, groupId);
    }

    // A null rule set leaves the group's rules untouched.
    saveOrUpdateRuleSet(ruleSet, groupId, gs);

    return groupId;
  }

  /*
   * Throw an error if the user is trying to add Group Type Attributes
   * that don't exist on the current Group Type.
   */
  @Override
  protected void validateForUpdate( ServiceManager manager, ServiceContext sc, String uuid, Long id, Diagnostics diagnostics) throws AppianException {

    GroupService gs = ServiceLocator.getGroupService(sc);

    // Compares against the stored group's attributes, the same ones update fills with values. An
    // imported attribute that update would otherwise drop without notice raises an error here
    // instead.
    Group existingGroup = gs.getGroup(id);
    Attribute[] existingGroupAttributes = existingGroup.getAttributes();
    Attribute[] newGroupAttributes = group.getAttributes();

    validateGroupAttributes(existingGroupAttributes, newGroupAttributes);
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext context, String uuid, Long id, ImportDriver driver) throws AppianException {

    GroupService gs = ServiceLocator.getGroupService(context);

    group.setId(id);
    group.setUuid(uuid);
    // The creator is set to the importing user on update as well as on create.
    group.setCreator(context.getIdentity().getIdentity());

    // Reverses the conversion made in populate, so a top-level group is saved with NULL_PARENT_ID
    // rather than null.
    if (group.getParentId() == null) {
      group.setParentId(Group.NULL_PARENT_ID);
    }

    Group existingGroup = gs.getGroup(id);
    // Unlike create, values go onto the existing group's attributes rather than onto the group
    // type's definitions.
    Attribute[] attributes = existingGroup.getAttributes();

    setAttributeValues(attributes, group.getAttributes());

    group.setAttributes(attributes);

    gs.updateGroup(group);

    setHomePage(context);

    // Nothing here removes existing members or admins. Entries already on the group but absent
    // from the import are left in place.
    addGroupMembersAndAdmins(context);
    saveOrUpdateRuleSet(ruleSet, id, gs);

    return id;
  }

  // A null or empty list to validate always passes, and any attribute checked against an empty or
  // null type list fails. Otherwise each attribute must match one by name with an equal type. For
  // example, an imported text "region" against a stored number "region" throws, and the exception
  // reports both arrays.
  private void validateGroupAttributes(Attribute[] groupTypeAttrs, Attribute[] groupAttrsToValidate) throws AppianException {
    if (groupAttrsToValidate == null || groupAttrsToValidate.length == 0) {
      return;
    }

    if (groupTypeAttrs == null || groupTypeAttrs.length == 0) {
      throw new MismatchedGroupAttributesException(groupTypeAttrs, groupAttrsToValidate);
    }

    for (int i = 0; i < groupAttrsToValidate.length; i++) {
      Attribute attr = groupAttrsToValidate[i];

      Attribute validAttr = Attribute.findAttributeByName(groupTypeAttrs, attr.getName());
      if (validAttr == null || !validAttr.getType().equals(attr.getType())) {
        throw new MismatchedGroupAttributesException(groupTypeAttrs, groupAttrsToValidate);
      }
    }
  }

  /**
   * Set actual attribute values into the attributes to be used as group
   * attributes.
   * 
   * @param attributesToUpdate
   *          the attributes to update
   * @param newAttributes
   *          the attribute with actual values
   */
  private void setAttributeValues(Attribute[] attributesToUpdate, Attribute[] newAttributes) {
    // Either array null means nothing to copy, and the targets keep their current values.
    if (attributesToUpdate == null || newAttributes == null) {
      return;
    }

    for (Attribute attrToUpdate : attributesToUpdate) {
      Attribute newAttr = Attribute.findAttributeByName(newAttributes, attrToUpdate.getName());
      // A name match with a different type is skipped, so the target keeps its current value.
      if (newAttr != null && newAttr.getType().equals(attrToUpdate.getType())) {
        attrToUpdate.setValue(newAttr.getValue());
      }
    }
  }

  private void addGroupMembersAndAdmins(ServiceContext sc) throws InvalidUserException, InvalidGroupException, PrivilegeException, RecursiveRelationshipException {
    Long id = group.getId();
    GroupService gs = ServiceLocator.getGroupService(sc);
    // Four calls in a fixed order: member users, member groups, admin users, admin groups. An
    // empty role passes an empty array.
    gs.addMemberUsers(members.getUsernames().toArray(new String[0]), id);
    gs.addMemberGroups(members.getGroupIds().toArray(new Long[0]), id);
    gs.addAdminUsers(admins.getUsernames().toArray(new String[0]), id);
    gs.addAdminGroups(admins.getGroupIds().toArray(new Long[0]), id);
  }

  private void setHomePage(ServiceContext sc) throws PrivilegeException, InvalidPageException {
    // Reads the value stored by setGroupHomePageIdField in populate, or carried in the imported
    // bean.
    Long homePageId = getGroupHomePageIdField(group);

    if (homePageId != null) {
      PageNavigationService pns = ServiceLocator.getPageNavigationService(sc);
      pns.setHomePageForGroup(homePageId, group.getId());
    }
  }

  private void saveOrUpdateRuleSet(RuleSet ruleSet, Long groupId, GroupService gs) throws InvalidGroupException {
    if (ruleSet != null) {
      // Overwrites whatever group id the rule set carried with the id of the group just created or
      // updated.
      ruleSet.setGroupId(groupId);
      gs.updateRuleSetForGroup(ruleSet);
    }
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("group", group).append("ruleSet", ruleSet).append("members", members).append("admins", admins).toString();
  }

  /*
   * Get/set the home page ID through reflection, since it isn't exposed in the Group bean.
   */

  public static Long getGroupHomePageIdField(Group group) {
    try {
      // Any reflection failure, including a missing field or a value that is not a Long, becomes
      // an IllegalStateException naming the field and the group.
      return (Long) ClassUtils.getDeclaredFieldValue(Group.class, group, GROUP_FIELD_HOME_PAGE_ID);
    } catch (Exception e) {
      throw new IllegalStateException("Could not get the value of the private field \"" + GROUP_FIELD_HOME_PAGE_ID + "\" in the Group bean: " + group, e);
    }
  }

  public static void setGroupHomePageIdField(Group group, Long homePageId) {
    try {
      // Same wrapping as the getter: failure to write the field becomes an IllegalStateException.
      ClassUtils.setDeclaredField(Group.class, group, GROUP_FIELD_HOME_PAGE_ID, homePageId);
    } catch (Exception e) {
      throw new IllegalStateException("Could not set the value of the private field \"" + GROUP_FIELD_HOME_PAGE_ID + "\" in the Group bean: " + group, e);
    }
  }
}
