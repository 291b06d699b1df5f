/*
 * Carries one portlet, its role map and an optional map of string extra data through export and
 * import. On export, populate loads the portlet and role map from the portlet service. If the
 * portlet's type names a helper class in its "portletIxHelperClass" extension, that helper
 * supplies the extra data, writes resources and rewrites ids in the portlet parameters in bindIds.
 * On import, findIds rewrites the parameters back, and create or update saves the portlet, then
 * its role map, then passes the extra data and resources to the helper. With no helper, bindIds
 * and findIds empty the parameters and record a warning. Every method except getName, the
 * accessors and toString dereferences portlet, so it must be set first.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.RoleMapAdapter;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.ix.data.portlet.PortletIxHelper;
import com.torneno.suiteapi.portal.AdministrationService;
import com.torneno.suiteapi.portal.InvalidPortletTypeDefinitionException;
import com.torneno.suiteapi.portal.PortalRoleMap;
import com.torneno.suiteapi.portal.Portlet;
import com.torneno.suiteapi.portal.PortletService;
import com.torneno.suiteapi.portal.PortletType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType(propOrder = { "portlet", "roleMap", "extraData" })
public class PortletHaul extends Haul<Long, String> {
  // Set by populate on export or through setPortlet on import; never null-checked outside getName.
  private Portlet portlet;
  // Kept as a PortalRoleMap. setRoleMap wraps any RoleMap in one, while populate assigns the
  // portlet's map directly.
  private PortalRoleMap roleMap;
  // Stays null unless a helper class exists for the portlet's type; it is written as is, null
  // included.
  private Map<String, String> extraData;

  @Override
  public LocaleString getName() {
    return portlet == null ? null : new LocaleString(portlet.getName());
  }

  @XmlElement
  public Portlet getPortlet() {
    return portlet;
  }

  public void setPortlet(Portlet portlet) {
    this.portlet = portlet;
  }

  @XmlElement
  @XmlJavaTypeAdapter(RoleMapAdapter.class)
  @HasForeignKeys
  public RoleMap getRoleMap() {
    return roleMap;
  }

  public void setRoleMap(RoleMap roleMap) {
    // A null map stays null so create can fall back to the default role map and update can leave
    // the existing one alone.
    if (roleMap == null) {
      this.roleMap = null;
    }
    else {
      this.roleMap = new PortalRoleMap(roleMap);
    }
  }

  public Map<String, String> getExtraData() {
    return extraData;
  }

  public void setExtraData(Map<String, String> extraData) {
    this.extraData = extraData;
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
    PortletService ps = ServiceLocator.getPortletService(sc);
    portlet = ps.getPortlet(id);
    roleMap = portlet.getRoleMap();

    // The helper class is looked up again on every call; null means the type declares none, and
    // extraData is then left as it was.
    Class<? extends PortletIxHelper> helperClass = getPortletIxHelperClass(sc, portlet.getPortletType());
    if (helperClass != null) {
      PortletIxHelper portletIxHelper = PortletIxHelper.getInstance(helperClass, Operation.EXPORT, id, uuid, driver.getDiagnostics(), sc);
      extraData = portletIxHelper.exportExtraData(id, sc);
    }
  }

  @Override
  public void writeResources(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
    Class<? extends PortletIxHelper> helperClass = getPortletIxHelperClass(sc, portlet.getPortletType());
    if (helperClass != null) {
      PortletIxHelper portletIxHelper = PortletIxHelper.getInstance(helperClass, Operation.EXPORT, id, uuid, driver.getDiagnostics(), sc);
      // The exporter ties written resources to this portlet's uuid under the portlet type.
      portletIxHelper.exportResources(id, sc, new PortletIxHelper.ResourceExporter(Type.PORTLET, uuid, driver));
    }
  }

  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
    PortletService ps = ServiceLocator.getPortletService(sc);
    // The uuid is set before creation so the stored portlet carries the uuid from the package.
    portlet.setUuid(uuid);

    // Create Portlet
    Long id = ps.createPortlet(portlet);

    // Set Portlet's Role Map
    if (roleMap != null) {
      // An imported role map replaces whatever role map the new portlet was created with.
      ps.setRoleMapForPortlet(id, roleMap);
    }
    else {
      // Get the Role Map which was created with the Portlet
      // Remove current user from it as an administrator
      PortalRoleMap createdPRM = ps.getRoleMapForPortlet(id);
      createdPRM.removeAdministrators(new String[] { sc.getIdentity().getIdentity() });
      ps.setRoleMapForPortlet(id, createdPRM);
    }

    // Import Extra Data
    importExtraData(sc, uuid, id, driver);

    return id;
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
    PortletService ps = ServiceLocator.getPortletService(sc);
    // Setting id and uuid makes updatePortlet target the existing portlet instead of creating
    // another.
    portlet.setId(id);
    portlet.setUuid(uuid);

    // Update Portlet
    ps.updatePortlet(portlet);

    // Update Portlet's Role Map
    if (roleMap != null) {
      PortalRoleMap existingRoleMap = ps.getRoleMapForPortlet(id);
      existingRoleMap.mergeWith(roleMap);
      ps.setRoleMapForPortlet(id, existingRoleMap);
    }

    // Import Extra Data
    importExtraData(sc, uuid, id, driver);

    return id;
  }

  private void importExtraData(ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
    Class<? extends PortletIxHelper> helperClass = getPortletIxHelperClass(sc, portlet.getPortletType());
    if (helperClass != null) {
      PortletIxHelper portletIxHelper = PortletIxHelper.getInstance(helperClass, Operation.IMPORT, id, uuid, driver.getDiagnostics(), sc);
      // The importer is tied to this uuid, and extraData may be null when the exported type had no
      // helper.
      portletIxHelper.importExtraDataAndResources(id, extraData, sc, new PortletIxHelper.ResourceImporter(Type.PORTLET, uuid, driver));
    }
  }

  @Override
  protected void bindIds(ServiceContext sc, Long id, String uuid, ExportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    // The base class binds its ids before the portlet parameters are handled here.
    super.bindIds(sc, id, uuid, bindings, diagnostics);

    String portletType = portlet.getPortletType();
    // see if portlet params need to be processed
    Class<? extends PortletIxHelper> helperClass = getPortletIxHelperClass(sc, portletType);
    if (helperClass != null) {
      PortletIxHelper portletIxHelper = PortletIxHelper.getInstance(helperClass, Operation.EXPORT, portlet.getId(), portlet.getUuid(), diagnostics, sc);
      // The helper receives the portlet's parameter map and an export binder over the same
      // bindings, so ids in the parameters can be swapped for uuids.
      portletIxHelper.replaceIdsWithUuids(portlet.getParameters(), new PortletIxHelper.ExportBinder(bindings));
    }
    else {
      // clear out portlet parameters, replacing it with a diagnostic for this objectType
      clearPortletParams(diagnostics);
    }
  }

  @Override
  protected void findIds(ServiceContext sc, String uuid, Long id, ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    super.findIds(sc, uuid, id, bindings, diagnostics);

    String portletType = portlet.getPortletType();
    Map<String, Object> portletParams = portlet.getParameters();
    Class<? extends PortletIxHelper> helperClass = getPortletIxHelperClass(sc, portletType);
    if (helperClass != null) {
      PortletIxHelper portletIxHelper = PortletIxHelper.getInstance(helperClass, Operation.IMPORT, portlet.getId(), portlet.getUuid(), diagnostics, sc);
      // This is the import counterpart of bindIds: uuids in the parameters are resolved through
      // the import bindings.
      portletIxHelper.replaceUuidsWithIds(portletParams, new PortletIxHelper.ImportBinder(bindings));
    }
    else {
      // clear out portlet parameters, replacing it with a diagnostic for this objectType
      clearPortletParams(diagnostics);
    }
  }

  private void clearPortletParams(Diagnostics diagnostics) {
    Map<String, Object> portletParams = portlet.getParameters();
    // A null or empty parameter map produces neither a warning nor a change.
    if (portletParams != null && !portletParams.isEmpty()) {
      String portletType = portlet.getPortletType();

      // The copy is needed because the map is cleared below, and the warning must still show the
      // discarded values.
      Map<String, Object> portletParamsCopy = new HashMap<String, Object>(portletParams);

      ValidationItem msg = new ValidationItem(ValidationCode.IX_PORTLET_PARAMS_CLEARED_NO_HELPER, new Object[] { portletType, portletParamsCopy });
      diagnostics.add(Type.PORTLET, portlet.getUuid(), portlet.getId(), new Diagnostic(Diagnostic.Level.WARN, msg));
      // This empties the map returned by getParameters, so the portlet is exported or imported
      // with no parameters.
      portletParams.clear();
    }
  }

  // Returns null when the type's "portletIxHelperClass" extension is blank or absent. Any failure
  // to load the named class, including one that does not extend PortletIxHelper (asSubclass then
  // throws ClassCastException), becomes an IllegalStateException naming the type id and class
  // string.
  private static Class<? extends PortletIxHelper> getPortletIxHelperClass(ServiceContext sc, String portletTypeId) throws InvalidPortletTypeDefinitionException {
    AdministrationService pas = ServiceLocator.getPortalAdministrationService(sc);
    PortletType pt = pas.getPortletType(portletTypeId);
    String portletIxHelperClassStr = pt.getStringExtension("portletIxHelperClass");
    if (StringUtils.isBlank(portletIxHelperClassStr)) {
      return null;
    }
    try {
      return Class.forName(portletIxHelperClassStr).asSubclass(PortletIxHelper.class);
    }
    catch (Exception e) {
      throw new IllegalStateException("Invalid IX helper class. portletTypeId=" + portletTypeId + ", class=" + portletIxHelperClassStr, e);
    }
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("portlet", portlet).append("roleMap", roleMap).append("extraData", extraData)
        .toString();
  }
}
