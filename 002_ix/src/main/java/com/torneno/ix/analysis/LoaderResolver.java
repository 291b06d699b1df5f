/*
 * Finds loaders for type ids by scanning a fixed, non-empty set of sources in order, and each
 * source's loaders in order. The first loader that supports the type is returned, or null if none
 * does. The typed getters map a constant type id, or one derived from the given object, to that
 * search and cast the result to the specific loader class.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Source;
import com.torneno.content.ContentType;
import com.torneno.suiteapi.content.Content;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.DatatypeUtils;
import com.torneno.uicontainer.UiContainer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

class LoaderResolver {
  private final Iterable<Source> sources;

  public LoaderResolver(Iterable<Source> sources) {
    // A null iterable fails with NullPointerException and an empty one with
    // IllegalArgumentException.
    this.sources = Preconditions.checkNotNull(sources);
    if(Iterables.isEmpty(sources)) {
      throw new IllegalArgumentException("Sources cannot be empty");
    }
  }

  /**
   * First match wins, so an earlier source takes precedence when two sources support the same
   * type.
   */
  public Loader<Object, Object, Object> getLoaderForType(final Object type) {
    for(Source src : sources) {
      for(Loader<Object, Object, Object> loader : src.getLoaders()) {
        if (loader.supports(type)) {
          return loader;
        }
      }
    }
    return null;
  }

  public ProcessModelLoader getProcessModelLoader() {
    // The cast goes through raw Loader so the generic Loader can become the specific class; a null
    // result stays null.
    return (ProcessModelLoader) (Loader) getLoaderForType(AppianTypeLong.PROCESS_MODEL);
  }

  public DatatypeLoader getDatatypeLoader() {
    return (DatatypeLoader) (Loader) getLoaderForType(AppianTypeLong.DATATYPE);
  }

  public ContentLoader getContentLoader(final Content o) {
    // The type id comes from the content item rather than a constant.
    final Long typeId = ContentType.getDatatypeId(o);
    return (ContentLoader) (Loader) getLoaderForType(typeId);
  }

  public GroupTypeLoader getGroupTypeLoader() {
    return (GroupTypeLoader) (Loader) getLoaderForType(AppianTypeLong.GROUP_TYPE);
  }

  public RecordTypeLoader getRecordTypeLoader() {
    return (RecordTypeLoader) (Loader) getLoaderForType(DatatypeUtils.getRecordTypeTypeId());
  }

  public ReportLoader getReportLoader(final UiContainer o) {
    final Long typeId = o.isTaskReport() ? AppianTypeLong.TASK_REPORT : AppianTypeLong.TEMPO_REPORT;
    return (ReportLoader) (Loader) getLoaderForType(typeId);
  }

  public FeedLoader getFeedLoader() {
    return (FeedLoader) (Loader) getLoaderForType(AppianTypeLong.TEMPO_FEED);
  }
}
