/* Stand-in for the server platform (not part of ix): the legacy services are beans of the host's Spring context. */
package com.torneno.common.config;

import com.torneno.suiteapi.content.ContentService;

public class LegacyServiceProviderImpl implements LegacyServiceProvider {
  @Override
  public ContentService getContentService() {
    return ApplicationContextHolder.getBean(ContentService.class);
  }
}
