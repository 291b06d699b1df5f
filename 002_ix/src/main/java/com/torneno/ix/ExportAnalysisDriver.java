/*
 * Runs a full export transport only to discover references. Its consumers return ids unchanged and
 * its resource export ignores the stream, so no export content is produced. Only the IX types in
 * includeTypes get a real remaining queue; callers add ids through getRemaining before running the
 * transport and can then read the walk's graph.
 */
package com.torneno.ix;

import com.torneno.ix.binding.AbstractBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Similar to an ExportDriver except it allows completing the transport
 * but it does not create a zip.
 *
 */
public class ExportAnalysisDriver extends ExportDriver {
    private final ImmutableSet<Type<?, ?, ?>> includeTypes;
    private final boolean bindDeactivatedDatatypes;
    /**
     * A per-type view of what is left to process, returned by getRemaining in place of the
     * parent's map.
     */
    private final LocalIdMap remaining;

    /**
     * The defaults are no cache, no deactivated datatype binding and all types.
     */
    public ExportAnalysisDriver(ServiceContext sc) {
        this(sc, AbstractBinder.CacheConfig.NONE, false /* bindDeactivatedDatatypes*/, Type.ALL_TYPES);
    }

    public ExportAnalysisDriver(ServiceContext sc, AbstractBinder.CacheConfig cacheConfig,
            boolean bindDeactivatedDatatypes, Type<?, ?, ?>... includeTypes) {
        this(sc, cacheConfig, bindDeactivatedDatatypes, ImmutableSet.copyOf(includeTypes));
    }

    public ExportAnalysisDriver(ServiceContext sc, AbstractBinder.CacheConfig cacheConfig,
            boolean bindDeactivatedDatatypes, Set<Type<?, ?, ?>> includeTypes) {
        super(ServiceLocator.getServiceManager(), sc, cacheConfig, false);
        // An ImmutableSet is reused as it is, while any other set is copied so that later changes
        // by the caller are not seen.
        this.includeTypes = includeTypes instanceof ImmutableSet ? (ImmutableSet<Type<?, ?, ?>>) includeTypes
                : ImmutableSet.copyOf(includeTypes);
        this.bindDeactivatedDatatypes = bindDeactivatedDatatypes;
        this.remaining = new LocalIdMap() {
            @Override
            protected <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
                // For an excluded type, ids are routed to a BlackHoleSet instead of that type's
                // remaining set, so adding them does not queue them.
                if (!ExportAnalysisDriver.this.includeTypes.contains(type)) {
                    return new BlackHoleSet<I>();
                }
                return ExportAnalysisDriver.this.get(type).getRemaining();
            }
        };
    }

    protected ImmutableSet<Type<?, ?, ?>> getIncludeTypes() {
        return includeTypes;
    }

    @Override
    public LocalIdMap getRemaining() {
        return remaining;
    }

    @Override
    public boolean bindDeactivatedDatatypes() {
        return bindDeactivatedDatatypes;
    }

    @Override
    protected <H extends Haul<I, U>, I, U> Consumer<I, H, U> createConsumer(Type<H, I, U> type) {
        // Every type gets a consumer that writes nothing.
        return new NullExportConsumer<I, H, U>(type, this);
    }

    /**
     * The resource stream is left unread and nothing is written.
     */
    @Override
    public <H extends Haul<I, U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String name, InputStream is)
            throws IOException {
        // Do nothing.
    }

    public static class NullExportConsumer<I, H extends Haul<I, U>, U> implements Consumer<I, H, U> {
        public NullExportConsumer(Type<H, I, U> type, ExportDriver driver) {
            // empty
        }

        @Override
        public U consume(H haul, I sourceId, U destinationId, Reference currentObject) throws ConsumerException {
            // Returning the given destination id unchanged lets the transport keep resolving
            // references without creating anything.
            return destinationId;
        }

        @Override
        public void postTransportUpdate(H haul, I sourceId, U destinationId) throws ConsumerException {
            // empty
        }
    }
}
