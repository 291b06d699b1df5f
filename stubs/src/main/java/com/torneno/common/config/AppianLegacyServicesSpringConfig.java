/* Stand-in for the server platform (not part of ix): the platform's legacy (hybrid) services: the binding services that
 * ServiceManager.acquire hands out by name, the legacy service provider and the cryptographer. */
package com.torneno.common.config;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.common.crypto.CryptographerImpl;
import com.torneno.content.ContentBindingService;
import com.torneno.ix.binding.ProcessDesignBindingServiceJavaImpl;
import com.torneno.process.design.ExtendedProcessDesignServiceImpl;
import com.torneno.process.design.ProcessDesignKBindingService;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.applications.ApplicationBindingService;
import com.torneno.suiteapi.applications.ApplicationServiceImpl;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.forums.DiscussionMetadataCoreServiceImpl;
import com.torneno.suiteapi.forums.ForumsBindingService;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.personalization.PersonalizationBindingService;
import com.torneno.suiteapi.personalization.UserDirectory;
import com.torneno.suiteapi.portal.PageServiceImpl;
import com.torneno.suiteapi.portal.PortalBindingService;
import com.torneno.suiteapi.portal.PortletServiceImpl;
import com.torneno.type.ExtendedTypeServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianLegacyServicesSpringConfig {
  @Bean
  public LegacyServiceProviderImpl legacyServiceProvider() {
    return new LegacyServiceProviderImpl();
  }

  /** Decrypts import customization files; its secret is the system property ix.host.secret. */
  @Bean
  public CryptographerImpl cryptographer() throws Exception {
    return new CryptographerImpl(System.getProperty("ix.host.secret", "ix-host"));
  }

  @Bean(name = "content-binding-service")
  public ContentBindingService contentBindingService(ContentServiceImpl contentService) {
    return new ContentBindingService(contentService);
  }

  @Bean(name = "forums-binding-service")
  public ForumsBindingService forumsBindingService(DiscussionMetadataCoreServiceImpl forums) {
    return new ForumsBindingService(forums);
  }

  @Bean(name = "personalization-binding-service")
  public PersonalizationBindingService personalizationBindingService(UserDirectory users, ExtendedGroupServiceImpl groups,
      GroupTypeServiceImpl groupTypes) {
    return new PersonalizationBindingService(users, groups, groupTypes);
  }

  @Bean(name = "portal-binding-service")
  public PortalBindingService portalBindingService(PageServiceImpl pages, PortletServiceImpl portlets) {
    return new PortalBindingService(pages, portlets);
  }

  @Bean(name = "application-binding-service")
  public ApplicationBindingService applicationBindingService(ApplicationServiceImpl applications) {
    return new ApplicationBindingService(applications);
  }

  /** ix's own binding service for datatypes, handing process models and their folders to the K engine's. */
  @Bean(name = "process-design-binding-service")
  public ProcessDesignBindingServiceJavaImpl processDesignBindingService(ExtendedTypeServiceImpl typeService,
      ExtendedProcessDesignServiceImpl processDesign) {
    ProcessDesignBindingServiceJavaImpl service = new ProcessDesignBindingServiceJavaImpl();
    service.setServiceContext(ServiceContextFactory.getAdministratorServiceContext());
    service.setKougarService(new ProcessDesignKBindingService(processDesign));
    return service;
  }
}
