/*
 * Wires the IX activity service onto a CDT repository stored in a search-server index. The
 * repository bean uses a fixed one-shard index key. The service bean builds a schema around the
 * activity datatype and hands the service a repository supplier from AppianSearchSpringConfig.
 */
package com.torneno.ix.spring;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.EntityImpl;
import com.appian.dl.repo.PersistenceMetadata;
import com.appian.dl.repo.PersistenceMetadataImpl;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.cdt.CdtSchemaBuilder;
import com.appian.dl.repo.es.CdtRepoEsImpl;
import com.appian.es.client.ClientManager;
import com.torneno.common.persistence.search.AppianSearchSpringConfig;
import com.torneno.ix.activity.IxActivityInternalConfiguration;
import com.torneno.ix.activity.IxActivityService;
import com.torneno.ix.activity.IxActivityServiceImpl;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.IxActivityInfo;

import javax.inject.Named;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ AppianSearchSpringConfig.class })
public class IxActivitySpringConfig {
  // Must match the ixActivityCdtRepo method name, because @Named resolves the injected bean by
  // that name; renaming either one breaks the injection.
  public static final String BEAN_NAME_IX_ACTIVITY_CDT_REPO = "ixActivityCdtRepo";

  private static final int IX_ACTIVITY_INDEX_NUM_SHARDS = 1;
  private static final String IX_ACTIVITY_INDEX_KEY = "ix-activity";

  @Bean
  public IxActivityInternalConfiguration ixActivityInternalConfiguration() {
    // The configuration object comes from ConfigurationFactory rather than being constructed here.
    return ConfigurationFactory.getConfiguration(IxActivityInternalConfiguration.class);
  }

  @Bean
  public CdtRepo ixActivityCdtRepo(ClientManager clientManager) {
    return new CdtRepoEsImpl(IX_ACTIVITY_INDEX_KEY, IX_ACTIVITY_INDEX_NUM_SHARDS, clientManager);
  }

  @Bean
  public IxActivityService ixActivityService(
      @Named(BEAN_NAME_IX_ACTIVITY_CDT_REPO) CdtRepo cdtRepo,
      IxActivityInternalConfiguration config,
      ServiceContextProvider serviceContextProvider,
      ExtendedDataTypeProvider extendedDataTypeProvider
  ) {
    // The whole construction, including the datatype lookups, runs under the admin security
    // context, and the lambda's result becomes the bean.
    return SpringSecurityContextHelper.runAsAdmin(() -> {
      // Activity records are keyed by their "id" property and expire after the configured maximum
      // history in milliseconds.
      final PersistenceMetadata persistenceMetadata = PersistenceMetadataImpl.builder()
          .idPropertyName("id")
          .ttlMsBeforeDeletion(config.getMaximumHistoryMs())
          .build();
      final Datatype ixActivityDatatype = extendedDataTypeProvider.getTypeByQualifiedName(IxActivityInfo.QNAME);
      // The list form of the activity type is added to the schema alongside the entity type.
      final Datatype ixActivityListDatatype = extendedDataTypeProvider.getType(ixActivityDatatype.getList());
      final Entity<Datatype> entity = new EntityImpl(ixActivityDatatype, persistenceMetadata);
      final Schema<Datatype> schema = CdtSchemaBuilder
          .make()
          .addEntity(entity)
          .addType(ixActivityListDatatype)
          .build();

      // The service receives a supplier wrapping the repository and schema rather than the raw
      // repository.
      return new IxActivityServiceImpl(
          AppianSearchSpringConfig.getRobustMasterNotDiscoveredCdtRepoSupplier(cdtRepo, schema),
          serviceContextProvider,
          extendedDataTypeProvider
      );
    });
  }

  // Exposes the same key the repository bean uses.
  public static String getIndexKey() {
    return IX_ACTIVITY_INDEX_KEY;
  }
}
