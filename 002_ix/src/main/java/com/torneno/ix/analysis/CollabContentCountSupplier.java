/*
 * Counts collaboration content under the knowledge root by asking the content service for tracked
 * items and reading the reported total of available items, not the items themselves. One instance
 * is kept in a static field, created on the first getInstance call and returned by every later
 * call.
 */
package com.torneno.ix.analysis;

import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.content.ExtendedContentService;
import com.torneno.suiteapi.content.ContentConstants;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

public final class CollabContentCountSupplier extends CountSupplier {
    private static CollabContentCountSupplier collabContentCountSupplier = null;
    private ExtendedContentService ecs;
    
    private CollabContentCountSupplier(final ExtendedContentService ecs){
        this.ecs = Preconditions.checkNotNull(ecs);
    }
    
    public static CollabContentCountSupplier getInstance(final ExtendedContentService ecs){
        // Once an instance exists, the ecs argument of later calls is ignored.
        if(collabContentCountSupplier != null){
            return collabContentCountSupplier;
        }
        collabContentCountSupplier = new CollabContentCountSupplier(ecs);

        return collabContentCountSupplier;
    }
    
    /**
     * Returns total number of collaboration contents.
     */
    @Override
    public Integer get() {
        try {
            final ResultPageWithBookmark rp = ecs.getTrackedItemsByRoot(null, 0, new long[] { ContentConstants.KNOWLEDGE_ROOT });
            // Only the available-item total of the returned page is used, narrowed from long to
            // int.
            return (int) rp.getAvailableItems();
        } catch (final Exception e) {
            // Runtime exceptions and errors are rethrown as they are; checked exceptions are
            // wrapped in RuntimeException.
            throw Throwables.propagate(e);
        }
    }
}
