/*
 * Exports a package from one host and imports it into a fresh one, to check that each reference
 * that cannot be bound fails only the object that holds it. Host a creates a rules folder, a rule
 * main that calls a helper rule, two data stores and a constant that names a missing entity, then
 * exports everything except the helper and the datatype. Host b runs the import: the good data
 * store is transported, while main, the bad store and the constant end up in getFailed with causes
 * that name the missing reference. The uuids are recorded while host a is open so that the results
 * in host b can be looked up by them.
 */
package com.torneno.ix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.TestHost;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.ix.data.binders.UnresolvedDataStoreEntityException;
import com.torneno.ix.xml.XmlZipImportDriver;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.type.TypeRef;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A package whose references cannot all be bound in a fresh host: the objects that hold them fail, the others come in. */
class ContentImportErrorsTest {

  @Test
  void unresolvedRuleDatatypeAndDataStoreEntityReferencesFailTheirObjects(@TempDir Path dir) throws Exception {
    Path zip = dir.resolve("broken.zip");
    String mainUuid;
    String goodStoreUuid;
    String badStoreUuid;
    String badEntityUuid;
    String helperUuid;
    try (TestHost a = TestHost.start()) {
      ContentService cs = ServiceLocator.getContentService(a.sc());
      Long rules = create(cs, new RulesFolder(), "Rules", ContentConstants.KNOWLEDGE_ROOT);
      FreeformRule helper = new FreeformRule();
      helper.setDefinition("1");
      Long helperId = create(cs, helper, "helper", rules);
      FreeformRule main = new FreeformRule();
      // The newline puts the helper call on the second line of the expression.
      main.setDefinition("1 +\n rule!helper()");
      Long mainId = create(cs, main, "main", rules);
      // Good's entity has the built-in string type.
      Long goodStore = dataStore(cs, "Good", AppianTypeLong.STRING);
      ExtendedTypeServiceImpl ts = a.bean(ExtendedTypeServiceImpl.class);
      // Bad's entity uses a newly created datatype that is not exported, so that reference cannot
      // bind in host b.
      Long badStore = dataStore(cs, "Bad", ts.create(new QName("urn:test", "Person"), null, 0).getId());
      Constant badEntity = new Constant();
      // The value is the store id, a colon and an entity uuid the store lacks, since the store's
      // only entity is entity-1.
      badEntity.setTypedValue(new TypedValue(AppianTypeLong.DATA_STORE_ENTITY, goodStore + ":no-such-entity"));
      Long badEntityId = create(cs, badEntity, "BAD_ENTITY", rules);

      LocalIdMap ids = new LocalIdMap(); // neither the helper rule nor the datatype goes into the package
      // The rules folder is exported as the parent of main and the constant.
      ids.get(Type.CONTENT).addAll(Arrays.asList(rules, mainId, badEntityId));
      ids.get(Type.DATA_STORE).addAll(Arrays.asList(goodStore, badStore));
      a.export(ids, zip);
      mainUuid = uuid(cs, mainId);
      helperUuid = uuid(cs, helperId);
      goodStoreUuid = uuid(cs, goodStore);
      badStoreUuid = uuid(cs, badStore);
      badEntityUuid = uuid(cs, badEntityId);
    }

    try (TestHost b = TestHost.start()) {
      XmlZipImportDriver driver = new XmlZipImportDriver(b.sc(), zip.toString());
      driver.runTransport();
      // Good holds no unbound reference, so it is imported despite the other failures.
      assertNotNull(driver.getTransported().get(Type.DATA_STORE).get(goodStoreUuid));

      UnresolvedReferenceException rule = cause(driver, Type.CONTENT, mainUuid, UnresolvedReferenceException.class);
      assertEquals(Type.CONTENT, rule.getType());
      // The source id is the helper's uuid from host a.
      assertEquals(helperUuid, rule.getSourceId());

      UnresolvedReferenceException datatype = cause(driver, Type.DATA_STORE, badStoreUuid, UnresolvedReferenceException.class);
      // A datatype reference is reported by its qualified name rather than a uuid.
      assertEquals(Type.DATATYPE, datatype.getType());
      assertEquals(new QName("urn:test", "Person"), datatype.getSourceId());

      UnresolvedDataStoreEntityException entity = cause(driver, Type.CONTENT, badEntityUuid, UnresolvedDataStoreEntityException.class);
      assertEquals("no-such-entity", entity.getEntityUuid());
      // The store uuid is Good's, the store the constant named.
      assertEquals(goodStoreUuid, entity.getDataStoreUuid());
      assertTrue(entity.getLocalizedMessage(Locale.ENGLISH).contains("no-such-entity"), entity.getLocalizedMessage(Locale.ENGLISH));
    }
  }

  /**
   * Fails the test unless the object failed and the failure's direct cause is of the expected
   * class, then returns that cause cast to the class.
   */
  private static <T extends Throwable> T cause(XmlZipImportDriver driver, Type<?, ?, String> type, String uuid, Class<T> expected) {
    Throwable failure = driver.getFailed().get(type).get(uuid);
    assertNotNull(failure, type + " " + uuid + " did not fail");
    return assertInstanceOf(expected, failure.getCause(), failure.toString());
  }

  /**
   * Builds a data store with the single entity entity-1 of the given type, saves it as a draft,
   * publishes a version of that draft and returns the store's id.
   */
  private static Long dataStore(ContentService cs, String name, Long datatype) throws Exception {
    PersistedDataStoreConfigImpl dsc = new PersistedDataStoreConfigImpl();
    dsc.setName(name);
    PersistedEntity entity = new PersistedEntity();
    entity.setUuid("entity-1");
    entity.setName("entity");
    entity.setType(new TypeRef(datatype));
    dsc.getEntities().add(entity);
    DataStoreConfigRepository repo = new DataStoreConfigRepositoryContentImpl(cs, null);
    Long id = repo.createDraft(dsc);
    repo.createVersion(repo.getDraft(id), false);
    return id;
  }

  private static Long create(ContentService cs, Content c, String name, Long parent) throws Exception {
    c.setName(name);
    c.setParent(parent);
    return cs.create(c, ContentConstants.UNIQUE_NONE);
  }

  private static String uuid(ContentService cs, Long id) throws Exception {
    return cs.getVersion(id, ContentConstants.VERSION_CURRENT).getUuid();
  }
}
