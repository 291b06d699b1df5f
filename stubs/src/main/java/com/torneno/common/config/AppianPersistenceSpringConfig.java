/* Stand-in for the server platform (not part of ix): the services of the design objects kept in the server's database
 * (in memory: no database is run), its transaction log, and the services of data sources and credentials. */
package com.torneno.common.config;

import com.torneno.ix.binding.DataSourceBindingService;
import com.torneno.ix.binding.ExternalSystemBindingService;
import com.torneno.plugins.cfg.PluginConfigurationServiceImpl;
import com.torneno.rdbms.datasource.DataSourceServiceImpl;
import com.torneno.rdbms.datasource.DataSourceValidator;
import com.torneno.rdbms.datasource.ThreadLocalPendingDataSourceProviderImpl;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataServiceImpl;
import com.torneno.record.service.RecordTypeServiceImpl;
import com.torneno.security.external.service.ExternalSystemServiceImpl;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.sites.backend.SiteTemplateServiceImpl;
import com.torneno.suite.cfg.adminconsole.AdminConsoleConfigObject;
import com.torneno.suiteapi.encryption.EncryptionServiceImpl;
import com.torneno.tempo.rdbms.FeedServiceImpl;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.uicontainer.service.TaskReportServiceImpl;
import com.torneno.uicontainer.service.TempoReportServiceImpl;
import com.torneno.uicontainer.service.UiContainerServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianPersistenceSpringConfig {
  @Bean
  public RdbmsTxnMetadataServiceImpl rdbmsTxnMetadataService(ExtendedTypeServiceImpl typeService) {
    return new RdbmsTxnMetadataServiceImpl(typeService);
  }

  @Bean
  public RecordTypeServiceImpl recordTypeService(ServiceContextProvider scp) {
    return new RecordTypeServiceImpl(scp);
  }

  @Bean
  public UiContainerServiceImpl uiContainerService(ServiceContextProvider scp) {
    return new UiContainerServiceImpl(scp);
  }

  @Bean
  public TempoReportServiceImpl tempoReportService(UiContainerServiceImpl uiContainers) {
    return new TempoReportServiceImpl(uiContainers);
  }

  @Bean
  public TaskReportServiceImpl taskReportService(UiContainerServiceImpl uiContainers) {
    return new TaskReportServiceImpl(uiContainers);
  }

  @Bean
  public SiteTemplateServiceImpl siteTemplateService(ServiceContextProvider scp) {
    return new SiteTemplateServiceImpl(scp);
  }

  @Bean
  public FeedServiceImpl feedService(ServiceContextProvider scp) {
    return new FeedServiceImpl(scp);
  }

  @Bean
  public EncryptionServiceImpl encryptionService() {
    return new EncryptionServiceImpl();
  }

  @Bean
  public DataSourceServiceImpl dataSourceService() {
    return new DataSourceServiceImpl();
  }

  @Bean
  public DataSourceValidator dataSourceValidator(EncryptionServiceImpl encryption) {
    return new DataSourceValidator(encryption);
  }

  @Bean
  public ThreadLocalPendingDataSourceProviderImpl pendingDataSourceProvider() {
    return new ThreadLocalPendingDataSourceProviderImpl();
  }

  @Bean
  public ExternalSystemServiceImpl externalSystemService(EncryptionServiceImpl encryption) {
    return new ExternalSystemServiceImpl(encryption);
  }

  @Bean
  public AdminConsoleConfigObject adminConsoleConfigObject() {
    return new AdminConsoleConfigObject();
  }

  @Bean
  public PluginConfigurationServiceImpl pluginConfigurationService() {
    return new PluginConfigurationServiceImpl();
  }

  @Bean
  public ExternalSystemBindingService externalSystemBindingService(ExternalSystemServiceImpl externalSystems) {
    return new ExternalSystemBindingService(externalSystems);
  }

  @Bean
  public DataSourceBindingService dataSourceBindingService(DataSourceServiceImpl dataSources) {
    return new DataSourceBindingService(dataSources);
  }
}
