/*
 * Moves an external system definition and its secured attributes through export and import.
 * populate loads the system by id and clears its database ids before export. validateForCreate and
 * validateForUpdate reject a key or name that belongs to another system. create and update persist
 * the system and then apply any parameterized values supplied at import time.
 * getParameterizedExportProperties exposes one property per attribute key, and
 * storeParameterizedValues reads values back by the same key.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.ParameterizedExportProperties;
import com.torneno.ix.ParameterizedImportProperties;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suite.cfg.adminconsole.PropertyType;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = "externalSystem")
public class ThirdPartyCredentialsHaul extends Haul<Long, String> {
  /**
   * getName, both validations, create, update and getParameterizedExportProperties all dereference
   * this, so it must be set first.
   */
  private ExternalSystem externalSystem;

  @XmlElement
  @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
  public ExternalSystem getExternalSystem() {
    return externalSystem;
  }

  public void setExternalSystem(ExternalSystem externalSystem) {
    this.externalSystem = externalSystem;
  }

  @Override
  @XmlTransient
  public LocaleString getName() {
    return new LocaleString(externalSystem.getName());
  }

  @Override
  protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
    ExternalSystemService service = getExternalSystemService();
    externalSystem = service.get(id);
    // Ids are cleared so the exported XML carries no local database ids; on import, create assigns
    // new ones and update copies over the ids of attributes it can match by key.
    externalSystem.setId(null);
    for (SecuredAttribute securedAttribute : externalSystem.getAttributes()) {
      securedAttribute.setId(null);
      securedAttribute.setExternalSystemId(null);
    }
  }

  @Override
  protected void validateForCreate(ServiceManager manager, ServiceContext sc, String uuid, Diagnostics diagnostics) throws AppianException {
    ExternalSystemService service = getExternalSystemService();
    // getByKey serves as an existence test: a normal return means the key is taken and the
    // duplicate-key exception is thrown, while ObjectNotFoundException means the key is free.
    try {
      service.getByKey(externalSystem.getKey());
      throw new AppianException(ErrorCode.IX_THIRD_PARTY_CREDENTIALS_DUPLICATE_KEY);
    }
    catch (ObjectNotFoundException e) {
      try {
        // The name is checked only once the key is known to be free, so a key clash is reported
        // before a name clash.
        service.getByName(externalSystem.getName());
        throw new AppianException(ErrorCode.IX_THIRD_PARTY_CREDENTIALS_DUPLICATE_NAME);
      }
      catch (ObjectNotFoundException e1) {
        //expected
      }
    }
  }
  @Override
  protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
    ExternalSystemService service = getExternalSystemService();
    // Values are stored after creation because storeParameterizedValues needs the new id to reload
    // the stored attributes.
    Long id = service.create(externalSystem);
    storeParameterizedValues(service, id);
    return id;
  }

  @Override
  protected void validateForUpdate(ServiceManager manager, ServiceContext sc, String uuid, Long id, Diagnostics diagnostics) throws AppianException {
    ExternalSystemService service = getExternalSystemService();
    try {
      // Unlike create, a match is accepted when it is this same object: re-importing uuid "A"
      // whose key already belongs to "A" passes, but the same key held by "B" fails.
      ExternalSystem existingSystemWithKey = service.getByKey(externalSystem.getKey());
      if (!existingSystemWithKey.getUuid().equals(uuid)) {
        throw new AppianException(ErrorCode.IX_THIRD_PARTY_CREDENTIALS_DUPLICATE_KEY);
      }
    }
    catch (ObjectNotFoundException e) {
      // expected
    }
    try {
      // The name gets the same same-uuid check as the key, and a missing name is also accepted.
      ExternalSystem existingSystemWithKey = service.getByName(externalSystem.getName());
      if (!existingSystemWithKey.getUuid().equals(uuid)) {
        throw new AppianException(ErrorCode.IX_THIRD_PARTY_CREDENTIALS_DUPLICATE_NAME);
      }
    }
    catch (ObjectNotFoundException e) {
      // expected
    }
  }

  @Override
  protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
    ExternalSystemService service = getExternalSystemService();
    externalSystem.setId(id);
    externalSystem.setUuid(uuid);
    // The stored version is loaded only to map attribute keys to their existing ids.
    ExternalSystem original = service.get(id);
    Map<String, SecuredAttribute> originalAttributes = original.getAttributesByKey();

    // An attribute whose key is not in the stored system keeps the id it arrived with, which is
    // null when it was exported by populate.
    for (SecuredAttribute attribute : externalSystem.getAttributes()) {
      SecuredAttribute originalAttribute = originalAttributes.get(attribute.getKey());
      if (originalAttribute != null) {
        // reuse the id of the existing attribute with the same key
        attribute.setId(originalAttribute.getId());
      }
    }

    service.update(externalSystem);
    // Parameterized values are applied after update, for the same reason as in create.
    storeParameterizedValues(service, id);
    return id;
  }

  private ExternalSystemService getExternalSystemService() {
    return (ExternalSystemService) ApplicationContextHolder.getBean(ExternalSystemService.class);
  }

  @Override
  public Optional<ParameterizedExportProperties> getParameterizedExportProperties() {
    // The property group's display type is localized per locale from the external system property
    // type.
    ParameterizedExportProperties exportProperties = new ParameterizedExportProperties(new Function<Locale, String>() {
      @Override
      public String apply(Locale locale) {
        return PropertyType.EXTERNAL_SYSTEM.getDisplayType(locale);
      }
    });

    // One property per attribute key, so a system with attributes keyed "key1" and "key2" exports
    // two properties.
    for (SecuredAttribute attribute : externalSystem.getAttributes()) {
      exportProperties.addProperty(attribute.getKey());
    }
    return Optional.of(exportProperties);
  }

  private void storeParameterizedValues(ExternalSystemService service, Long id) throws AppianException {

    Optional<ParameterizedImportProperties> nullableImportedProperties = getParameterizedImportProperties();
    // Nothing is stored when the import supplied no parameterized properties.
    if (nullableImportedProperties.isPresent()) {
      ParameterizedImportProperties importedProperties = nullableImportedProperties.get();
      // The system is reloaded so its attributes carry stored ids for the store and delete calls.
      ExternalSystem externalSystem = service.get(id);

      for (SecuredAttribute attribute : externalSystem.getAttributes()) {
        Optional<String> importedAttributeValue = importedProperties.getValueByFieldName(attribute.getKey());

        // Attributes with no value among the imported properties keep their current secured value.
        if (importedAttributeValue.isPresent()) {
          String value = importedAttributeValue.get();
          // A null or empty value deletes the stored secured value, while any other value is
          // stored: "" deletes and "x" stores "x".
          if (Strings.isNullOrEmpty(value)) {
            service.deleteSystemSecuredValue(attribute);
          } else {
            service.storeSystemSecuredValue(attribute, value);
          }
        }
      }
    }
  }
}
