/* Stand-in for the server platform (not part of ix): hands out the legacy services to Spring-built objects. */
package com.torneno.common.config;

import com.torneno.suiteapi.content.ContentService;

public interface LegacyServiceProvider {
  ContentService getContentService();
}
