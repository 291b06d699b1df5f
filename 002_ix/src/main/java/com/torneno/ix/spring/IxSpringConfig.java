/*
 * Assembles impact analysis. Sources built from loaders read designer objects from platform
 * services, an IaReplicator passes them to an IaSink whose persisters write to a search-server CDT
 * repository, and ObjectRelationshipsService and GraphCalculator read from that same repository.
 * Many beans fetch services through ServiceLocator with an administrator ServiceContext instead of
 * receiving them by injection. The IaSpringContextListener bean connects the replicator to context
 * startup.
 */
package com.torneno.ix.spring;

import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Persister;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.es.CdtRepoEsImpl;
import com.appian.es.client.ClientManager;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.persistence.search.AppianSearchSpringConfig;
import com.torneno.common.persistence.search.SearchServerConfiguration;
import com.torneno.content.ExtendedContentService;
import com.torneno.ix.IxFolder;
import com.torneno.ix.analysis.ContentLoader;
import com.torneno.ix.analysis.DatatypeLoader;
import com.torneno.ix.analysis.FeedLoader;
import com.torneno.ix.analysis.GroupLoader;
import com.torneno.ix.analysis.GroupTypeLoader;
import com.torneno.ix.analysis.IaContentPersister;
import com.torneno.ix.analysis.IaDatatypePersister;
import com.torneno.ix.analysis.IaFeedPersister;
import com.torneno.ix.analysis.IaGroupPersister;
import com.torneno.ix.analysis.IaGroupTypePersister;
import com.torneno.ix.analysis.IaPersisterContext;
import com.torneno.ix.analysis.IaProcessModelFolderPersister;
import com.torneno.ix.analysis.IaProcessModelPersister;
import com.torneno.ix.analysis.IaRecordTypePersister;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.IaReportPersister;
import com.torneno.ix.analysis.IaSink;
import com.torneno.ix.analysis.IaSitePersister;
import com.torneno.ix.analysis.IaTrackedChangesListener;
import com.torneno.ix.analysis.IaWebApiPersister;
import com.torneno.ix.analysis.KContentSource;
import com.torneno.ix.analysis.PersonalizationSource;
import com.torneno.ix.analysis.ProcessDesignSource;
import com.torneno.ix.analysis.ProcessModelFolderLoader;
import com.torneno.ix.analysis.ProcessModelLoader;
import com.torneno.ix.analysis.RdbmsSource;
import com.torneno.ix.analysis.RecordTypeLoader;
import com.torneno.ix.analysis.ReportLoader;
import com.torneno.ix.analysis.SearchServerIaRelationshipsVerifier;
import com.torneno.ix.analysis.SiteLoader;
import com.torneno.ix.analysis.SourceLookup;
import com.torneno.ix.analysis.WebApiLoader;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.ObjectRelationshipsServiceImpl;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.changelog.DesignerObjectChangelogService;
import com.torneno.ix.changelog.DesignerObjectChangelogServiceImpl;
import com.torneno.ix.graph.GraphCalculator;
import com.torneno.ix.graph.GraphCalculatorEsImpl;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.ExtendedTypeService;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TempoReportService;
import com.torneno.webapi.WebApiService;
import com.torneno.webapi.WebApiSpringConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ AppianSearchSpringConfig.class, AppianPersistenceSpringConfig.class,
  AppianLegacyServicesSpringConfig.class, AppianServicesSpringConfig.class, WebApiSpringConfig.class })
public class IxSpringConfig {
  // One key is shared by the repository bean, the sink and getDesignerObjectsIaIndexKey, so
  // changing it moves all of them to a different index together.
  private static final String DESIGNER_OBJECTS_IA_INDEX_KEY = "designer-objects-ia";
  private static final int DESIGNER_OBJECTS_IA_INDEX_NUM_SHARDS = 1;
  // Must equal the impactAnalysisCdtRepo method name, because every @Named injection of the
  // repository resolves by this string.
  public static final String BEAN_NAME_IA_CDT_REPO = "impactAnalysisCdtRepo";
  // Matches the ssGraphCalculator method name, which becomes the bean name.
  public static final String BEAN_NAME_SS_GRAPH_CALCULATOR = "ssGraphCalculator";

  // Field-injected because binderFacade takes no parameters.
  @Inject
  private ServiceContextProvider svcCtxProvider;

  @Bean
  public BinderFacade binderFacade() {
    return new BinderFacade(svcCtxProvider);
  }

  @Bean
  SearchServerConfiguration searchServerConfiguration() {
    return ConfigurationFactory.getConfiguration(SearchServerConfiguration.class);
  }

  @Bean
  DesignerObjectChangelogService designerObjectChangelogService(ExtendedDataTypeProvider dtp) {
    return new DesignerObjectChangelogServiceImpl(dtp);
  }

  @Bean
  IaTrackedChangesListener iaTrackedChangesListener(IaReplicator ir) {
    return new IaTrackedChangesListener(ir);
  }

  @Bean
  IaSpringContextListener iaSpringContextListener(
      IaReplicator ir,
      IaTrackedChangesListener iaTxnListener,
      SearchServerConfiguration ssc,
      DesignerObjectChangelogService designerObjectChangelogSvc) {
      // The content and group services are looked up by string name and cast, so a service
      // registered under a different type fails here with ClassCastException.
      ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
      ExtendedContentService ecs = (ExtendedContentService)ServiceLocator.
          getService(adminSc, "extended-content-service");
      ExtendedGroupService egs = (ExtendedGroupService)ServiceLocator.
          getService(adminSc, "personalization-extended-group-service");

      return new IaSpringContextListener(
          ir, iaTxnListener, ssc, ecs, egs, designerObjectChangelogSvc);
  }

  @Bean
  SearchServerIaRelationshipsVerifier searchServerIaRelationshipsVerifier(
      ObjectRelationshipsService objectRelationshipsService) {
    return new SearchServerIaRelationshipsVerifier(objectRelationshipsService);
  }

  @Bean
  IaReplicator iaReplicator(IaSink iaSink, SourceLookup sourceLookup) {
    // The replicator reads every source the lookup returns and writes to a single sink.
    return new IaReplicator(sourceLookup.getSources(), ImmutableList.of(iaSink));
  }

  @Bean
  SourceLookup sourceLookup(
      RdbmsSource rdbmsSource,
      PersonalizationSource kPersonalizationSource,
      KContentSource kContentSource,
      ProcessDesignSource kProcessDesignSource) {
    // The lookup bundles the four sources that iaReplicator later requests through getSources.
    return new SourceLookup(rdbmsSource, kPersonalizationSource, kContentSource, kProcessDesignSource);
  }

  @Bean
  PersonalizationSource personalizationSource(BinderFacade binderFacade) {
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedGroupService egs = (ExtendedGroupService)ServiceLocator.
        getService(adminSc, "personalization-extended-group-service");
    ApplicationService appService = ServiceLocator.getApplicationService(adminSc);
    GroupTypeService groupTypeService = ServiceLocator.getGroupTypeService(adminSc);

    // Raw list, because it holds loaders of different types.
    List personalizationLoaders = Lists.newArrayList();
    personalizationLoaders.add(new GroupLoader(egs, binderFacade(), appService));
    personalizationLoaders.add(new GroupTypeLoader(egs, groupTypeService, binderFacade));
    return new PersonalizationSource(personalizationLoaders);
  }

  @Bean
  ProcessDesignSource processDesignSource(BinderFacade binderFacade) {
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedTypeService ts = (ExtendedTypeService)ServiceLocator.getService(adminSc, "extended-type-service");
    ExtendedProcessDesignService pds = (ExtendedProcessDesignService)ServiceLocator.
        getService(adminSc, "extended-process-design-service");

    // Covers process models, process model folders and datatypes; only the folder loader needs the
    // binder facade.
    List pdSourceLoaders = Lists.newArrayList();
    pdSourceLoaders.add(new ProcessModelLoader(pds));
    pdSourceLoaders.add(new ProcessModelFolderLoader(pds, binderFacade));
    pdSourceLoaders.add(new DatatypeLoader(ts));
    return new ProcessDesignSource(pdSourceLoaders);
  }

  @Bean
  KContentSource kContentSource(BinderFacade binderFacade, ObjectRelationshipsService ors) {
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedContentService ecs = (ExtendedContentService)ServiceLocator.getService(
        adminSc, "extended-content-service");

    List contentSourceLoaders = Lists.newArrayList();
    contentSourceLoaders.add(new ContentLoader(ecs, binderFacade, ors));
    return new KContentSource(contentSourceLoaders);
  }

  @Bean
  RdbmsSource rdbmsSource(
      RdbmsTxnMetadataService rdbmsTxnMetadataService,
      FeedService feedService,
      RecordTypeService recordTypeService,
      TempoReportService tempoReportService,
      TaskReportService taskReportService,
      WebApiService webApiService,
      SiteTemplateService siteTemplateService) {
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedTypeService ts = (ExtendedTypeService)ServiceLocator.getService(adminSc, "extended-type-service");

    // Six loaders share the RDBMS transaction metadata service given to RdbmsSource.
    List rdbmsSourceLoaders = Lists.newArrayList();
    rdbmsSourceLoaders.add(new FeedLoader(feedService));
    rdbmsSourceLoaders.add(new RecordTypeLoader(recordTypeService, ts));
    rdbmsSourceLoaders.add(new ReportLoader.TempoReportLoader(tempoReportService));
    rdbmsSourceLoaders.add(new ReportLoader.TaskReportLoader(taskReportService));
    rdbmsSourceLoaders.add(new WebApiLoader(webApiService));
    rdbmsSourceLoaders.add(new SiteLoader(siteTemplateService));
    return new RdbmsSource(rdbmsTxnMetadataService, rdbmsSourceLoaders);
  }

  @Bean
  IaPersisterContext iaPersisterContext(
      ObjectRelationshipsService rr,
      SourceLookup sourceLookup) {
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();

    // The i18n settings are populated on the admin context before it is used to obtain the type
    // provider.
    ServiceContextFactory.populateServiceContextI18nSettings(adminSc);
    ExtendedDataTypeProvider dtp = ServiceLocator.getTypeService(adminSc);

    // A single context is shared by all persisters and also supplies the
    // ObjectRelationshipsService the sink receives.
    IaPersisterContext ctx = new IaPersisterContext(rr, dtp, sourceLookup);
    return ctx;
  }

  @Bean
  IaSink iaSink(
      ClientManager clientManager,
      @Named(BEAN_NAME_IA_CDT_REPO) CdtRepo repo,
      IaPersisterContext ctx) {

    // One persister per designer-object kind, all built on the same context.
    List persisters = Lists.newArrayList();
    persisters.add(new IaContentPersister(ctx));
    persisters.add(new IaProcessModelPersister(ctx));
    persisters.add(new IaProcessModelFolderPersister(ctx));
    persisters.add(new IaDatatypePersister(ctx));
    persisters.add(new IaFeedPersister(ctx));
    persisters.add(new IaRecordTypePersister(ctx));
    persisters.add(new IaReportPersister(ctx));
    persisters.add(new IaGroupPersister(ctx));
    persisters.add(new IaGroupTypePersister(ctx));
    persisters.add(new IaWebApiPersister(ctx));
    persisters.add(new IaSitePersister(ctx));
    // The sink writes to the same index key as the repository, takes its schema types from that
    // repository, and shares ctx.ors with the persisters.
    return new IaSink(DESIGNER_OBJECTS_IA_INDEX_KEY, clientManager, repo, repo.getSchemaTypes(),
        ctx.ors, persisters);
  }

  @Bean
  CdtRepo impactAnalysisCdtRepo(ClientManager clientMgr) {
    // A single shard, as with the activity index.
    return new CdtRepoEsImpl(DESIGNER_OBJECTS_IA_INDEX_KEY, DESIGNER_OBJECTS_IA_INDEX_NUM_SHARDS, clientMgr);
  }

  @Bean
  ObjectRelationshipsService objectRelationshipsService(
      @Named(BEAN_NAME_IA_CDT_REPO) CdtRepo designerObjectIaRepo) {
    // Reads go through a supplier that pairs the shared repository with the relationships
    // service's own schema.
    return new ObjectRelationshipsServiceImpl(
        AppianSearchSpringConfig.getRobustMasterNotDiscoveredCdtRepoSupplier(designerObjectIaRepo, ObjectRelationshipsServiceImpl.getSchema()));
  }

  @Bean
  public GraphCalculator ssGraphCalculator(
      ObjectRelationshipsService ors,
      @Named(BEAN_NAME_IA_CDT_REPO) CdtRepo cdtRepo,
      TypeService typeService,
      BinderFacade binderFacade) {
    // The graph calculator queries the same repository that the sink fills.
    return new GraphCalculatorEsImpl(ors, cdtRepo, typeService, binderFacade);
  }

  @Bean
  public IxFolder ixFolder() {
    // The content service is looked up with an administrator context.
    ContentService contentService = ServiceLocator.getContentService(
        ServiceContextFactory.getAdministratorServiceContext());
    return new IxFolder(contentService);
  }

  // Returns the index key that the repository and sink beans use.
  public static String getDesignerObjectsIaIndexKey() {
    return DESIGNER_OBJECTS_IA_INDEX_KEY;
  }
}
