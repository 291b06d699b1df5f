/*
 * Moves one site and its role assignments between systems. On export, populate takes the site and
 * its role map from the export driver's cache by uuid, falls back to the site service by id when
 * either is absent, clears ids, audit info and dangling page type names, and converts the map to a
 * role set. On import, create or update stamps the uuid, saves the site, and then sets the role
 * map. XmlSeeAlso registers the reference classes the site may contain so JAXB can bind them, and
 * SiteHaulAdapter takes part in XML conversion of the haul.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.SiteHaulAdapter;
import com.torneno.record.domain.RecordType;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.sites.SitePage;
import com.torneno.sites.SiteTemplate;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.refs.DocumentRefImpl;
import com.torneno.type.refs.ProcessModelRefImpl;
import com.torneno.uicontainer.TaskReportRefImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlJavaTypeAdapter(SiteHaulAdapter.class)
@XmlType(propOrder = { "site", "roleSet" })
@XmlSeeAlso({ TaskReportRefImpl.class, ProcessModelRefImpl.class, RecordType.class, DocumentRefImpl.class })
public class SiteHaul extends Haul<Long, String> {

  // Must be set by unmarshalling or setSite before create or update, both of which dereference it.
  private SiteTemplate site;
  private Set<Role> roleSet;

  @XmlElement(name = "site")
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public SiteTemplate getSite() {
    return site;
  }

  public void setSite(SiteTemplate site) {
    this.site = site;
  }

  @HasForeignKeys(breadcrumb = BreadcrumbText.roleMap)
  @XmlElementWrapper(name = "roleMap")
  @XmlElement(name = "role")
  public Set<Role> getRoleSet() {
    return roleSet;
  }

  public void setRoleSet(Set<Role> roleSet) {
    this.roleSet = roleSet;
  }

  @Override
  public LocaleString getName() {
    // Null until populate or unmarshalling has filled site.
    return site == null ? null : new LocaleString(site.getName());
  }

  @VisibleForTesting
  @Override
  protected void findIds(ServiceContext sc, String uuid, Long id, ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    super.findIds(sc, uuid, id, bindings, diagnostics);
  }

  @VisibleForTesting
  @Override
  protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    super.bindIds(sc, id, uuid, bindings, diagnostics);
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
    // The cache is checked first by type and uuid, and the service call by id runs only on a cache
    // miss.
    site = (SiteTemplate) driver.getHaulDataCache().getObject(Type.SITE, uuid);
    if (site == null) {
      site = (SiteTemplate) getService().get(id);
    }
    clearTransientDataForExport(site);

    // The role map has its own cache lookup and fallback, so a site from the cache can be paired
    // with a role map from the service, or the reverse.
    RoleMap roleMap = (RoleMap) driver.getHaulDataCache().getRoleMap(Type.SITE, uuid);
    if (roleMap == null) {
      roleMap = getService().getRoleMap(id);
    }
    roleSet = RoleUtils.toRoleSet(roleMap);
  }

  private void clearTransientDataForExport(SiteTemplate site) {
    site.setId(null);
    List<SitePage> sitePages = site.getPages();
    if (sitePages != null) {
      for (SitePage page : sitePages) {
        page.setId(null);
        String uiObjectUuid = page.getObjectUuid();
        // A page with a null or empty object uuid points to no object, so its object type name is
        // cleared as well and the export holds no type for a missing object.
        if (Strings.isNullOrEmpty(uiObjectUuid)) {
          page.setObjectTypeQname(null);
        }
      }
    }
    site.setAuditInfo(null);
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
    SiteTemplateService sts = getService();
    // The uuid is set before create so the new site keeps the exported uuid, which later imports
    // use to find it.
    site.setUuid(uuid);
    Long siteId = (Long) sts.create(site);
    // A non-empty imported set replaces the map that the service assigned on create.
    if (roleSet != null && !roleSet.isEmpty()) {
      sts.setRoleMap(siteId, RoleUtils.toRoleMap(roleSet));
    } else {
      // no roles imported: take the importing user out of the admin role
      RoleMap roleMap = sts.getRoleMap(siteId);
      String un = sc.getIdentity().getIdentity();
      RoleMap updatedRoleMap = RoleMap.builder(roleMap).removeUser(Roles.SITE_ADMIN, un).build();
      sts.setRoleMap(siteId, updatedRoleMap);
    }
    return siteId;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
    site.setId(id);
    site.setUuid(uuid);
    getService().update(site);
    // A null set becomes an empty one, so an update with no roles leaves the site with an empty
    // role map.
    getService().setRoleMap(id, RoleUtils.toRoleMap(roleSet == null ? Sets.<Role>newHashSet() : roleSet));
    return id;
  }

  @VisibleForTesting
  SiteTemplateService getService() {
    return (SiteTemplateService) ApplicationContextHolder.getBean(SiteTemplateService.class);
  }

}
