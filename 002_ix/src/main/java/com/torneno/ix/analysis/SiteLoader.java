/*
 * Loads site templates for a replicator loader, supporting only the SITE type with batches of
 * 1000. getAll passes the service's count to ensureSingleBatchOnly and then returns every template
 * in one call, while get fetches the templates whose IDs appear in the given refs. getTypedRef
 * builds refs from a template's id and uuid under SITE.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.sites.SiteTemplate;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class SiteLoader extends LoaderBase<Long, SiteTemplate, Long> implements Loader<Long, SiteTemplate, Long> {
  static final int LOADING_BATCH_SIZE = 1000;

  private static final ImmutableSet<Long> ALL_SUPPORTED_TYPES = ImmutableSet.of(AppianTypeLong.SITE);

  private final SiteTemplateService siteTemplateService;

  public SiteLoader(SiteTemplateService siteTemplateService) {
    this.siteTemplateService = Objects.requireNonNull(siteTemplateService);
  }

  public boolean supports(Object type) {
    return AppianTypeLong.SITE.equals(type);
  }

  public Set<Long> getAllSupportedTypes() {
    return ALL_SUPPORTED_TYPES;
  }

  @Override
  public Long getType() {
    return AppianTypeLong.SITE;
  }

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  public Iterator<SiteTemplate> getAll() {
    // paging not supported: all sites must fit in a single batch
    ensureSingleBatchOnly(siteTemplateService.count());
    return siteTemplateService.getAll().iterator();
  }

  @Override
  public Iterator<SiteTemplate> get(Set<TypedRef<Long, Long>> ids) {
    // An empty request returns without calling the service.
    if (ids.isEmpty()) {
      return Iterators.emptyIterator();
    }
    Set<Long> uniqueIds = Sets.newHashSetWithExpectedSize(ids.size());
    // Unlike the report loaders, IDs are taken straight from the refs with no UUID lookup;
    // duplicates collapse in the set, so refs with IDs 4, 4 and 9 fetch {4, 9}.
    for (TypedRef<Long, Long> t : ids) {
      uniqueIds.add(t.getId());
    }
    return siteTemplateService.get(uniqueIds).iterator();
  }

  @Override
  public TypedRef<Long, Long> getTypedRef(SiteTemplate value) {
    return new TypedRefImpl<>(AppianTypeLong.SITE, value.getId(), value.getUuid());
  }
}
