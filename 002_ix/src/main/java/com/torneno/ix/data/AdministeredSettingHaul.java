/*
 * Exports and imports one administered admin-console property, looked up by uuid or by
 * namespace-qualified key. populate reads the property's display name and default flag, and reads
 * its value only when the property is not at its default. For the encryption API access list,
 * populate replaces the plain set with an EncryptionServicePlugins that holds both the enabled and
 * the disabled plugin keys. update either resets the property to its default, merges those plugin
 * lists into the target's current set, or stores the value directly. create is not supported. The
 * JAXB elements are uuid, isDefault and value, in that order.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.user.UrlConfigList;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suite.cfg.adminconsole.AdminConsoleConfigObject;
import com.torneno.suite.cfg.adminconsole.administeredproperty.AdministeredProperty;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.cdt.PluginInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@SuppressWarnings("rawtypes")
@XmlRootElement
@XmlType(propOrder = {"uuid","isDefault", "value"})
public class AdministeredSettingHaul extends Haul<String, String> {
  // Display name, refreshed by both populate and update and returned by getName; it is not an XML
  // element.
  private String propName;
  private Object value;
  // When true, populate skips reading the value and update resets the target property to its
  // default.
  private boolean isDefault;
  private String uuid;
  // Only the testing constructor sets this; otherwise getPluginConfigurationService looks the bean
  // up on each call.
  private PluginConfigurationService pluginConfigurationService;

  public AdministeredSettingHaul() {
    //for use by JaxB
  }

  @VisibleForTesting
  public AdministeredSettingHaul (PluginConfigurationService pluginConfigurationService) {
    this.pluginConfigurationService = pluginConfigurationService;
  }

  @Override
  @XmlTransient
  public LocaleString getName() {
    // Before populate or update has run, this wraps a null propName.
    return new LocaleString(propName);
  }

  @Override
  protected void populate(ServiceManager sm, ServiceContext sc, String namespaceQualifiedKey, String uuid, ExportDriver exportDriver) throws AppianException {
    // The id parameter is the namespace-qualified key, but getAdministeredProperty prefers uuid
    // whenever uuid is non-null.
    AdministeredProperty administeredProperty = getAdministeredProperty(namespaceQualifiedKey, uuid);
    propName = administeredProperty.getDisplayName();
    isDefault = administeredProperty.isDefaultValue();
    this.uuid = uuid;
    // For a default property, value is left as it was, which is null on a fresh instance.
    if(!isDefault) {
      value = administeredProperty.getValue();

      // Encryption API setting export
      if ("conf.plugins.ENCRYPTION_API_ACCESS_LIST".equals(uuid)) {
        // build the set of disabled plugins and store enabled and disabled in EncryptionServicePlugins bean
        Set<String> enabledPlugins = (Set<String>) value;

        // Set of all the enabled plugins in the system
        Set<String> disabledPlugins = Sets.newHashSet(getAllPlugins());

        // Remove the enabled plugins from the full list leaving only the disabled ones
        disabledPlugins.removeAll(enabledPlugins);

        // Example: enabled plugins are {a,b,c} and the access list is {a}, so the exported object
        // holds enabled {a} and disabled {b,c}.
        value = new EncryptionServicePlugins(enabledPlugins, disabledPlugins);
      }
    }
  }

  @Override
  protected String create(ServiceManager sm, ServiceContext sc, String uuid, ImportDriver importDriver) throws AppianException {
    throw new UnsupportedOperationException("Administered Properties are not created through IX");
  }

  @SuppressWarnings("unchecked")
  @Override
  protected String update(ServiceManager sm, ServiceContext sc, String uuid, String namespaceQualifiedKey, ImportDriver importDriver) throws AppianException {
    // Uses the same uuid-first lookup as populate.
    AdministeredProperty administeredProperty = getAdministeredProperty(namespaceQualifiedKey, uuid);

    // The default flag wins over any value carried in the file.
    if(isDefault) {
      administeredProperty.setToDefault();
    } else if (value instanceof EncryptionServicePlugins) {
      // state management for the encryption api whitelist "setting"
      EncryptionServicePlugins encryptionServicePlugins = (EncryptionServicePlugins) value;

      // the enabled plugins set should get set
      Set<String> enabledPlugins = Sets.newHashSet(encryptionServicePlugins.getEnabledPlugins());

      // do not assume that this is a clean import or deployment
      Set<String> existingPlugins = Sets.newHashSet((Set<String>) administeredProperty.getValue());

      // the disabled plugins set should get purged if not null
      Set<String> disabledPlugins = encryptionServicePlugins.getDisabledPlugins();
      // A null disabled set leaves every plugin currently allowed on the target in place.
      if (disabledPlugins != null) {
        existingPlugins.removeAll(disabledPlugins);
      }
      
      // Join the new plugins to the set of plugins already enabled
      enabledPlugins.addAll(existingPlugins);
      
      // Example: exported enabled {a}, disabled {b,c}, target currently {b,d}. Removing the
      // disabled keys leaves {d}, so the result is {a,d}. Plugins unknown at export time stay
      // allowed.
      administeredProperty.setValue(enabledPlugins);
    } else {
      // Any other value, such as a UrlConfigList, is stored exactly as imported.
      administeredProperty.setValue(value);
    }

    // set the value of the UUID and fetch the display name
    this.uuid = uuid;
    // propName is refreshed so getName reports the target's display name.
    propName = administeredProperty.getDisplayName();

    // The uuid doubles as the returned id.
    return uuid;
  }

  private AdministeredProperty getAdministeredProperty(String namespaceQualifiedKey, String uuid) {
    AdminConsoleConfigObject adminConsoleConfigObject = ApplicationContextHolder.getBean(AdminConsoleConfigObject.class);
    // Falls back to the namespace-qualified key only when uuid is null.
    return adminConsoleConfigObject.getPropertyByNamespaceQualifiedKey(uuid == null? namespaceQualifiedKey: uuid);
  }

  private PluginConfigurationService getPluginConfigurationService() {
    // The looked-up bean is not stored in the field, so each call fetches it again.
    if (pluginConfigurationService == null) {
      return ApplicationContextHolder.getBean(PluginConfigurationService.class);
    }
    return pluginConfigurationService;
  }

  private Set<String> getAllPlugins() {
    PluginConfigurationService pluginConfigurationService = getPluginConfigurationService();
    List<PluginInfo> enabledPluginsInfo = pluginConfigurationService.getEnabledPluginsInfo();
    // Only plugin keys are kept; duplicate keys collapse in the set.
    Set<String> pluginKeys = Sets.newHashSetWithExpectedSize(enabledPluginsInfo.size());
    for (PluginInfo pluginInfo : enabledPluginsInfo) {
      pluginKeys.add(pluginInfo.getKey());
    }

    return pluginKeys;
  }

  @XmlElement(name = "uuid")
  public String getUuid() {
    return uuid;
  }

  public void setUuid (String uuid) {
    this.uuid = uuid;
  }

  // The runtime type of value picks the element name: UrlConfigList gives urlConfigs,
  // EncryptionServicePlugins gives plugins, and any other type gives value.
  @XmlElements({
    @XmlElement(type = UrlConfigList.class, name="urlConfigs"),
    @XmlElement(type = EncryptionServicePlugins.class, name="plugins"),
    @XmlElement(type = Object.class, name="value")
    })
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @XmlElement(name = "isDefault")
  public boolean getIsDefault() {
    return isDefault;
  }

  public void setIsDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }
}
