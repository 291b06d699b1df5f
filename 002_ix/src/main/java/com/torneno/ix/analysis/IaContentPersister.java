/*
 * Adapts content items for impact-analysis persistence. It accepts any type id listed among the
 * content datatype ids and reads the type, id and uuid from the wrapped content. It caches the
 * whole ContentData along with its role map.
 */
package com.torneno.ix.analysis;

import com.torneno.content.ContentData;
import com.torneno.content.ContentType;

public class IaContentPersister extends IaPersister<ContentData, Long, String> {

  public IaContentPersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  public boolean supports(Object type) {
    // Type keys that are not Long are rejected before the cast.
    if (!(type instanceof Long)) {
      return false;
    }

    Long dtId = (Long) type;
    return ContentType.getContentDatatypeIds().contains(dtId);
  }

  @Override
  protected Long getType(ContentData value) {
    return ContentType.getDatatypeId(value.getContent());
  }

  @Override
  protected Long getId(ContentData value) {
    return value.getContent().getId();
  }

  @Override
  protected String getUuid(ContentData value) {
    return value.getContent().getUuid();
  }

  @Override
  protected Object getObjectForIxCache(ContentData value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(ContentData value) {
    return value.getRoleMap();
  }
}
