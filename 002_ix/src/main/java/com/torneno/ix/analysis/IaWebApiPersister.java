/*
 * Adapts WebApi values for IaPersister, reporting the fixed WEB_API type, the value's id and uuid,
 * and the value itself with its role map for the ix cache; supports matches only that type.
 */
package com.torneno.ix.analysis;

import com.torneno.type.AppianTypeLong;
import com.torneno.webapi.WebApi;

public class IaWebApiPersister extends IaPersister<WebApi, Long, String> {
  public IaWebApiPersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  protected Long getType(WebApi value) {
    return AppianTypeLong.WEB_API;
  }

  @Override
  protected Long getId(WebApi value) {
    return value.getId();
  }

  @Override
  protected String getUuid(WebApi value) {
    return value.getUuid();
  }

  @Override
  protected Object getObjectForIxCache(WebApi value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(WebApi value) {
    return value.getRoleMap();
  }

  public boolean supports(Object type) {
    return AppianTypeLong.WEB_API.equals(type);
  }
}
