/*
 * Carries a web API definition, its optional test data and its role set through export and import
 * as XML. populate takes the web API and role map from the export driver's cache, falling back to
 * the service, loads the test data, and turns the role map into a role set. create and update save
 * through saveWebApiAndTestData, which attaches test data only when the driver allows it and some
 * is present, and then write the role map. The services are fetched from the application context
 * on each use.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.TypedValueAdapter;
import com.torneno.object.test.TestData;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.WebApiRequest;
import com.torneno.type.util.TypedValues;
import com.torneno.webapi.WebApi;
import com.torneno.webapi.WebApiService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "webApiHaul")
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(name = "WebApiHaul", propOrder = { "webApi", "roleSet", "testData" }, namespace = "http://www.vendor.example/ae/types/2009")
public class WebApiHaul extends Haul<Long, String> {
  private WebApi webApi;
  private TypedValue testData;
  private Set<Role> roleSet;

  @Override
  @XmlTransient
  public LocaleString getName() {
    // Returns null instead of failing when webApi has not been set.
    return webApi == null ? null: new LocaleString(webApi.getName());
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
    webApi = (WebApi) driver.getHaulDataCache().getObject(Type.WEB_API, uuid);
    if (webApi == null) {
      webApi = (WebApi) getWebApiService().get(id);
    }

    // Test data is looked up by uuid; when none is found, testData keeps its current value, which
    // is null on a fresh haul.
    Optional<TestData> optionalTestData = getWebApiService().loadTestData(uuid, null);
    if (optionalTestData.isPresent()) {
      // The test case values are wrapped as a typed value list with the type service so they can
      // be written as XML.
      testData = TypedValues.asTypedValueList(optionalTestData.get().getTestCaseValues(), getTypeService(), false);
    }

    RoleMap roleMap = (RoleMap) driver.getHaulDataCache().getRoleMap(Type.WEB_API, uuid);
    if (roleMap == null) {
      roleMap = getWebApiService().getRoleMap(id);
    }

    // The role map is converted the same way whether it came from the cache or from the service.
    roleSet = RoleUtils.toRoleSet(roleMap);
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
    webApi.setUuid(uuid);
    WebApiService webApiService = getWebApiService();
    // createOrUpdate returns the id that the role map is then written against.
    Long webApiId = saveWebApiAndTestData(driver);

    // An imported role set replaces the role map; without one, the role map from creation is kept,
    // minus the importing user in the web API admin role.
    if (roleSet != null) {
      webApiService.setRoleMap(webApiId, RoleUtils.toRoleMap(roleSet));
    } else {
      RoleMap roleMap = webApiService.getRoleMap(webApiId);
      String un = sc.getIdentity().getIdentity();
      RoleMap updatedRoleMap = RoleMap.builder(roleMap).removeUser(Roles.WEB_API_ADMIN, un).build();
      webApiService.setRoleMap(webApiId, updatedRoleMap);
    }
    return webApiId;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
    webApi.setId(id);
    webApi.setUuid(uuid);
    // The role map is applied to the id returned by the save, which is also the value returned.
    long newId = saveWebApiAndTestData(driver);
    // A null role set writes an empty role map, clearing the existing roles.
    getWebApiService().setRoleMap(newId, RoleUtils.toRoleMap(roleSet == null ? Sets.newHashSet() : roleSet));
    return newId;
  }

  private Long saveWebApiAndTestData(ImportDriver driver) throws InsufficientPrivilegesException {
    WebApiService webApiService = getWebApiService();
    // Both conditions must hold; otherwise the web API is saved with a null request and no test
    // data.
    if (driver.isImportTestDataEnabled() && testData != null) {
      WebApiRequest webApiRequest = getTestDataAsWebApiRequest();
      return webApiService.createOrUpdate(webApi, webApiRequest);
    }
    return webApiService.createOrUpdate(webApi, null);
  }

  private WebApiRequest getTestDataAsWebApiRequest() {
    // The wrapped list is unwrapped to an array, and only its first element becomes the request,
    // so an empty array would make get(0) throw.
    TypedValue[] unwrappedTestData = TypedValues.asListOfVariantValue(getTypeService(), testData);
    List<TypedValue> typedValues = Arrays.asList(unwrappedTestData);
    return new WebApiRequest(typedValues.get(0), getTypeService());
  }

  @XmlElement(name = "webApi")
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public WebApi getWebApi() {
    return webApi;
  }

  public void setWebApi(WebApi webApi) {
    this.webApi = webApi;
  }

  // Test data is written as an arbitrary element through TypedValueAdapter rather than under a
  // fixed element name.
  @XmlAnyElement
  @XmlJavaTypeAdapter(TypedValueAdapter.class)
  public TypedValue getTestData() {
    return testData;
  }

  public void setTestData(TypedValue testData) {
    this.testData = testData;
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

  private WebApiService getWebApiService() {
    return (WebApiService) ApplicationContextHolder.getBean(WebApiService.class);
  }

  private TypeService getTypeService() {
    return (TypeService) ApplicationContextHolder.getBean(TypeService.class);
  }

  // Only delegates to the parent implementation.
  @Override
  @VisibleForTesting
  protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings,
      Diagnostics diagnostics) throws AppianException {
    super.bindIds(sc, id, uuid, bindings, diagnostics);
  }
}
