/* Stand-in for the server platform (not part of ix): the platform's services, one bean each, in memory.
 * Beans with a service name are found by that name through ServiceLocator.getService and ServiceManager.acquire. */
package com.torneno.common.config;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.applications.adapter.ApplicationObjectLoaderImpl;
import com.torneno.common.persistence.changes.ChangeLogServiceImpl;
import com.torneno.content.ContentType;
import com.torneno.process.design.ExtendedProcessDesignServiceImpl;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderImpl;
import com.torneno.suiteapi.applications.ApplicationServiceImpl;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.expression.ExpressionServiceImpl;
import com.torneno.suiteapi.forums.DiscussionMetadataCoreServiceImpl;
import com.torneno.suiteapi.ix.data.portlet.FolderPortletIxHelper;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.personalization.UserDirectory;
import com.torneno.suiteapi.portal.AdministrationServiceImpl;
import com.torneno.suiteapi.portal.PageNavigationServiceImpl;
import com.torneno.suiteapi.portal.PageServiceImpl;
import com.torneno.suiteapi.portal.PortletServiceImpl;
import com.torneno.suiteapi.portal.PortletType;
import com.torneno.suiteapi.process.ProcessPortServiceImpl;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.type.external.DataStoreSchemaServiceImpl;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianServicesSpringConfig {
  /** Made before every other bean, so that ServiceLocator answers while the context is being built. */
  @Bean
  public static ApplicationContextHolder applicationContextHolder() {
    return new ApplicationContextHolder();
  }

  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProviderImpl();
  }

  @Bean(name = {"contentService", "extended-content-service"})
  public ContentServiceImpl contentService() {
    return new ContentServiceImpl();
  }

  @Bean
  public ExpressionServiceImpl expressionService() {
    return new ExpressionServiceImpl();
  }

  @Bean
  public DiscussionMetadataCoreServiceImpl discussionMetadataCoreService() {
    return new DiscussionMetadataCoreServiceImpl();
  }

  @Bean(name = "extended-type-service")
  public ExtendedTypeServiceImpl typeService() {
    return new ExtendedTypeServiceImpl();
  }

  @Bean
  public DataStoreSchemaServiceImpl dataStoreSchemaService(ContentService contentService) {
    return new DataStoreSchemaServiceImpl(contentService);
  }

  /** The users of the server: the administrator, and those named in the system property ix.host.users (comma-separated). */
  @Bean
  public UserDirectory userDirectory() {
    return new UserDirectory(StringUtils.split(System.getProperty("ix.host.users", ""), ','));
  }

  @Bean
  public GroupTypeServiceImpl groupTypeService() {
    return new GroupTypeServiceImpl();
  }

  @Bean(name = "personalization-extended-group-service")
  public ExtendedGroupServiceImpl groupService(GroupTypeServiceImpl groupTypes, UserDirectory users) {
    return new ExtendedGroupServiceImpl(groupTypes, users);
  }

  @Bean
  public PortletServiceImpl portletService(ServiceContextProvider scp) {
    return new PortletServiceImpl(scp);
  }

  @Bean
  public PageServiceImpl pageService(PortletServiceImpl portlets, ServiceContextProvider scp) {
    return new PageServiceImpl(portlets, scp);
  }

  @Bean
  public PageNavigationServiceImpl pageNavigationService(PageServiceImpl pages) {
    return new PageNavigationServiceImpl(pages);
  }

  /** The portlet types installed: "folder" (a document directory, whose ix helper binds the folder its parameters
   * name) and "links" (a list of links, with no ix helper). */
  @Bean
  public AdministrationServiceImpl portalAdministrationService() {
    return new AdministrationServiceImpl(
        new PortletType("folder", Collections.singletonMap("portletIxHelperClass", FolderPortletIxHelper.class.getName())),
        new PortletType("links", Collections.emptyMap()));
  }

  @Bean
  public ApplicationServiceImpl applicationService(ContentServiceImpl contentService) {
    return new ApplicationServiceImpl(contentService);
  }

  @Bean
  public ApplicationObjectLoaderImpl applicationObjectLoader(ServiceContextProvider scp) {
    return new ApplicationObjectLoaderImpl(scp);
  }

  @Bean(name = "extended-process-design-service")
  public ExtendedProcessDesignServiceImpl processDesignService() {
    return new ExtendedProcessDesignServiceImpl();
  }

  @Bean
  public ProcessPortServiceImpl processPortService() {
    return new ProcessPortServiceImpl();
  }

  /** The K engines' change logs (collaboration, personalization, process design), each of its engine's objects. */
  @Bean(name = "collaboration-change-log")
  public ChangeLogServiceImpl collaborationChangeLog() {
    return new ChangeLogServiceImpl(ImmutableSet.<Long>builder().addAll(ContentType.getContentDatatypeIds())
        .add(AppianTypeLong.FORUM).build());
  }

  @Bean(name = "personalization-change-log")
  public ChangeLogServiceImpl personalizationChangeLog() {
    return new ChangeLogServiceImpl(ImmutableSet.of(AppianTypeLong.GROUP, AppianTypeLong.GROUP_TYPE));
  }

  @Bean(name = "process-design-change-log")
  public ChangeLogServiceImpl processDesignChangeLog() {
    return new ChangeLogServiceImpl(ImmutableSet.of(AppianTypeLong.PROCESS_MODEL, AppianTypeLong.PROCESS_MODEL_FOLDER,
        AppianTypeLong.DATATYPE));
  }
}
