/*
 * Moves one record type and its role assignments between systems. On export, populate loads the
 * template view of the record type by id, clears its ids and audit info and those of its nested
 * configs, and turns the stored role map into a serializable role set that JAXB writes after the
 * record type. On import, create or update stamps the uuid, fills a default URL stub for a lone
 * detail view, saves the record type, and then writes the role map. Both import methods
 * dereference recordType, so it must already be set by unmarshalling or setRecordType.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.FacetOptionCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.domain.RelatedActionCfg;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "recordType", "roleSet" })
public class RecordTypeHaul extends Haul<Long, String> {

  // Typed as the template so populate can store the service result directly; getRecordType casts
  // it to RecordType, so a held object that is not a RecordType makes the getter throw
  // ClassCastException.
  private RecordTypeTemplate recordType;
  // On import a null or empty set means different things: create keeps the service's default map
  // minus the importing user, while update replaces the map with an empty one.
  private Set<Role> roleSet;

  @XmlElement
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public RecordType getRecordType() {
    return (RecordType) recordType;
  }

  public void setRecordType(RecordType recordType) {
    this.recordType = recordType;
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

  @VisibleForTesting
  RecordTypeService getService() {
    return (RecordTypeService) ApplicationContextHolder.getBean(RecordTypeService.class);
  }

  @Override
  public LocaleString getName() {
    // Null until populate or unmarshalling has filled recordType.
    return recordType == null ? null : new LocaleString(recordType.getName());
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
    recordType = (RecordTypeTemplate) getService().get(id, RecordTypeDao.View.Template);
    // The export carries no local ids or audit info of the source system; create on the target
    // saves the object without them.
    clearTransientDataForExport(recordType);
    roleSet = RoleUtils.toRoleSet(getService().getRoleMap(id));
  }

  private void clearTransientDataForExport(RecordTypeTemplate recordType) {
    recordType.setId(null);
    if (recordType.getDetailViewCfgs() != null) {
      for (DetailViewCfg dvc : recordType.getDetailViewCfgs()) {
        dvc.setId(null);
      }
    }
    if (recordType.getFieldCfgs() != null) {
      for (FieldCfg fd : recordType.getFieldCfgs()) {
        fd.setId(null);
        // Facet options are nested one level deeper, inside each field config, so their ids are
        // cleared in an inner loop.
        if (fd.getFacetOptions() != null) {
          for (FacetOptionCfg fod : fd.getFacetOptions()) {
            fod.setId(null);
          }
        }
      }
    }
    if (recordType.getRelatedActionCfgs() != null) {
      for (RelatedActionCfg ra : recordType.getRelatedActionCfgs()) {
        ra.setId(null);
      }
    }
    recordType.setAuditInfo(null);
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
    RecordTypeService rts = getService();
    // The uuid is set before create so the new record type keeps the exported uuid, which later
    // imports use to find it again.
    recordType.setUuid(uuid);
    ensureSummaryUrlStub(recordType);
    Long recordTypeId = rts.create(recordType);
    // A non-empty imported set replaces the map that the service assigned on create.
    if (roleSet != null && !roleSet.isEmpty()) {
      rts.setRoleMap(recordTypeId, RoleUtils.toRoleMap(roleSet));
    } else {
      // no roles imported: take the importing user out of the admin role
      RoleMap roleMap = rts.getRoleMap(recordTypeId);
      String un = sc.getIdentity().getIdentity();
      RoleMap updatedRoleMap = RoleMap.builder(roleMap).removeUser(Roles.RECORD_TYPE_ADMIN, un).build();
      rts.setRoleMap(recordTypeId, updatedRoleMap);
    }
    return recordTypeId;
  }

  private void ensureSummaryUrlStub(RecordTypeTemplate rt) {
    List<DetailViewCfg> dvcs = rt.getDetailViewCfgs();
    // Changes only a list of exactly one detail view whose stub is null or empty; with zero or
    // several views nothing is filled. Unlike the export cleanup, the list is not checked for null
    // here, so it must be non-null.
    if (dvcs.size() == 1) {
      DetailViewCfg summary = dvcs.get(0);
      if (Strings.isNullOrEmpty(summary.getUrlStub())) {
        summary.setUrlStub(DetailViewCfg.DEFAULT_URL_STUB);
      }
    }
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
    // The existing id makes the service update the stored record type rather than insert a new
    // one.
    recordType.setId(id);
    recordType.setUuid(uuid);
    ensureSummaryUrlStub(recordType);
    getService().update(recordType);
    // A null set becomes an empty one, so an import with no roles leaves the record type with an
    // empty role map, not the previous one.
    getService().setRoleMap(id, RoleUtils.toRoleMap(roleSet == null ? Sets.<Role>newHashSet() : roleSet));
    return id;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("recordType", recordType).toString();
  }

  @VisibleForTesting
  @Override
  protected void findIds(ServiceContext sc, String uuid, Long id, ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    // Delegates unchanged to Haul.
    super.findIds(sc, uuid, id, bindings, diagnostics);
  }

  @VisibleForTesting
  @Override
  protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    // Delegates unchanged to Haul.
    super.bindIds(sc, id, uuid, bindings, diagnostics);
  }

}
