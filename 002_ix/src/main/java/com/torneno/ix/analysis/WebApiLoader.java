/*
 * Loads web API design objects from WebApiService for a replicator Loader, and answers only for
 * the AppianTypeLong.WEB_API type. Callers either pull every object through getAll or fetch
 * objects by reference through get. getTypedRef turns each loaded WebApi back into a reference
 * that carries that type, its id and its uuid.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.type.AppianTypeLong;
import com.torneno.webapi.WebApi;
import com.torneno.webapi.WebApiService;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class WebApiLoader extends LoaderBase<Long, WebApi, Long> implements Loader<Long, WebApi, Long> {
    
    static final int LOADING_BATCH_SIZE = 10000;
    
    private static final ImmutableSet<Long> ALL_SUPPORTED_TYPES =ImmutableSet.of(AppianTypeLong.WEB_API);
    
    private final WebApiService webApiService;
    
    public WebApiLoader(WebApiService webApiService) {
        this.webApiService = Objects.requireNonNull(webApiService);
    }
    
    public boolean supports(Object type) {
        return AppianTypeLong.WEB_API.equals(type);
    }
    
    public Set<Long> getAllSupportedTypes() {
        return ALL_SUPPORTED_TYPES;
    }
    
    @Override
    public Long getType() {
        return AppianTypeLong.WEB_API;
    }
    
    @Override
    public int getLoadingBatchSize() {
        return LOADING_BATCH_SIZE;
    }
    
    public Iterator<WebApi> getAll() {
        // The service's total count goes to ensureSingleBatchOnly before any object is fetched, so
        // that check always runs ahead of the full listing.
        ensureSingleBatchOnly(webApiService.count());
        return webApiService.getAllWebApis().iterator();
    }
    
    @Override
    public Iterator<WebApi> get(Set<TypedRef<Long, Long>> ids) {
        // An empty request returns at once, without calling the service.
        if (ids.isEmpty()) {
            return Iterators.emptyIterator();
        }
        
        // Only the ids are kept: two references that both carry id 5 become one lookup of 5, and
        // the type part of each reference is dropped.
        Set<Long> uniqueIds = Sets.<Long> newHashSetWithExpectedSize(ids.size());
        for (TypedRef<Long, Long> t : ids) {
            uniqueIds.add(t.getId());
        }
        return webApiService.get(uniqueIds).iterator();
    }
    
    @Override
    public TypedRef<Long, Long> getTypedRef(WebApi value) {
        return new TypedRefImpl<>(AppianTypeLong.WEB_API, value.getId(), value.getUuid());
    }
    
}
