/*
 * Adapts site templates to the IaPersister contract. It accepts only the site type id and reports
 * that constant as the type. Id, uuid and role map come from the template, and the template itself
 * is cached.
 */
package com.torneno.ix.analysis;

import com.torneno.sites.SiteTemplate;
import com.torneno.type.AppianTypeLong;

public class IaSitePersister extends IaPersister<SiteTemplate, Long, String> {

  public IaSitePersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.SITE.equals(type);
  }

  @Override
  protected Long getType(SiteTemplate value) {
    return AppianTypeLong.SITE;
  }

  @Override
  protected Long getId(SiteTemplate value) {
    return value.getId();
  }

  @Override
  protected String getUuid(SiteTemplate value) {
    return value.getUuid();
  }

  @Override
  protected Object getObjectForIxCache(SiteTemplate value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(SiteTemplate value) {
    return value.getRoleMap();
  }

}
