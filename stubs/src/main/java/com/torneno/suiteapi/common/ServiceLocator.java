/* Stand-in for the server platform (not part of ix): hands out the platform's services. Every service is one bean of the host's
 * Spring context (see ApplicationContextHolder); services named by a string are beans of that name. */
package com.torneno.suiteapi.common;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.SecurityConstants;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.ExpressionService;
import com.torneno.suiteapi.forums.DiscussionMetadataCoreService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.portal.AdministrationService;
import com.torneno.suiteapi.portal.PageNavigationService;
import com.torneno.suiteapi.portal.PageService;
import com.torneno.suiteapi.portal.PortletService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessPortService;
import com.torneno.suiteapi.type.TypeService;

public final class ServiceLocator {
  private ServiceLocator() {
  }

  /**
   * The service context is ignored here and by every getter below, so the service returned never
   * depends on which user's context is passed. On the platform, by contrast, the context sets the
   * user that the returned service acts as.
   */
  public static Object getService(ServiceContext sc, String serviceName) {
    return ApplicationContextHolder.getClient(serviceName);
  }

  public static ServiceManager getServiceManager() {
    return (serviceName, sc) -> getService(sc, serviceName);
  }

  public static ServiceContext getAdministratorServiceContext() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }

  public static User getAdministratorUser() {
    return new User(SecurityConstants.ADMIN_USERNAME);
  }

  public static ApplicationService getApplicationService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(ApplicationService.class);
  }

  public static ContentService getContentService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(ContentService.class);
  }

  public static ExpressionService getDesignExpressionService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(ExpressionService.class);
  }

  public static DiscussionMetadataCoreService getDiscussionMetadataCoreService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(DiscussionMetadataCoreService.class);
  }

  public static GroupService getGroupService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(GroupService.class);
  }

  public static GroupTypeService getGroupTypeService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(GroupTypeService.class);
  }

  public static PageNavigationService getPageNavigationService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(PageNavigationService.class);
  }

  public static PageService getPageService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(PageService.class);
  }

  public static AdministrationService getPortalAdministrationService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(AdministrationService.class);
  }

  public static PortletService getPortletService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(PortletService.class);
  }

  public static ProcessDesignService getProcessDesignService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(ProcessDesignService.class);
  }

  public static ProcessPortService getProcessPortService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(ProcessPortService.class);
  }

  public static TypeService getTypeService(ServiceContext sc) {
    return ApplicationContextHolder.getBean(TypeService.class);
  }
}
