/* Stand-in for the server platform (not part of ix): third-party credentials in a table of the in-memory primary data source.
 * Credential fields get ids in sequence; their system-wide values are kept encrypted with the host key, by field id. */
package com.torneno.security.external.service;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.EntityStore;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.suiteapi.encryption.EncryptedText;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ExternalSystemServiceImpl implements ExternalSystemService {
  private final EntityStore<ExternalSystem> store = new EntityStore<>("third-party credentials", null, null);
  private final AtomicLong lastAttributeId = new AtomicLong();
  private final Map<Long, EncryptedText> securedValues = new ConcurrentHashMap<>();
  private final EncryptionService encryptionService;

  public ExternalSystemServiceImpl(EncryptionService encryptionService) {
    this.encryptionService = encryptionService;
  }

  @Override
  public ExternalSystem get(Long id) throws ObjectNotFoundException {
    return store.get(id);
  }

  @Override
  public ExternalSystem getByKey(String key) throws ObjectNotFoundException {
    return store.find(es -> es.getKey().equals(key)).orElseThrow(() -> EntityStore.notFound("third-party credentials", key));
  }

  @Override
  public ExternalSystem getByName(String name) throws ObjectNotFoundException {
    return store.find(es -> es.getName().equals(name)).orElseThrow(() -> EntityStore.notFound("third-party credentials", name));
  }

  @Override
  public synchronized Long create(ExternalSystem externalSystem) {
    Long id = store.create(externalSystem);
    withAttributeIds(externalSystem);
    try {
      store.update(externalSystem);
    } catch (ObjectNotFoundException e) {
      throw new IllegalStateException(e);
    }
    return id;
  }

  /** Attributes without id are new; attributes of the stored system that are gone lose their values. */
  @Override
  public synchronized void update(ExternalSystem externalSystem) throws ObjectNotFoundException {
    Map<String, SecuredAttribute> old = store.get(externalSystem.getId()).getAttributesByKey();
    withAttributeIds(externalSystem);
    for (SecuredAttribute attribute : old.values()) {
      if (!externalSystem.getAttributesByKey().containsKey(attribute.getKey())) {
        securedValues.remove(attribute.getId());
      }
    }
    store.update(externalSystem);
  }

  @Override
  public void storeSystemSecuredValue(SecuredAttribute attribute, String value) {
    securedValues.put(attribute.getId(), encryptionService.encrypt(value));
  }

  @Override
  public void deleteSystemSecuredValue(SecuredAttribute attribute) {
    securedValues.remove(attribute.getId());
  }

  @Override
  public Map<Long, String> getUuidsFromIds(Long[] ids) {
    return store.getUuidsFromIds(ids);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String[] uuids) {
    return store.getIdsFromUuids(uuids);
  }

  private void withAttributeIds(ExternalSystem externalSystem) {
    for (SecuredAttribute attribute : externalSystem.getAttributes()) {
      if (attribute.getId() == null) {
        attribute.setId(lastAttributeId.incrementAndGet());
      }
      attribute.setExternalSystemId(externalSystem.getId());
    }
  }
}
