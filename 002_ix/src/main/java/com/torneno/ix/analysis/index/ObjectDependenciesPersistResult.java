/*
 * Records the outcome of a bulk persist of object dependencies: how many entries were skipped, how
 * many succeeded, and an error for each failed TypedUuid. The constructor is private, so instances
 * come only from the factories, and every factory except result supplies an empty failure map.
 */
package com.torneno.ix.analysis.index;

import com.appian.dl.repo.BulkOpResultSummary;
import com.appian.dl.repo.ErrorMetadata;
import com.google.common.base.Equivalence;

import java.util.Map;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class ObjectDependenciesPersistResult extends BulkOpResultSummary<TypedUuid> {

    private ObjectDependenciesPersistResult(int numSkipped, int numSuccessful, Map<TypedUuid, ErrorMetadata> failed) {
        super(numSkipped, numSuccessful, failed);
    }

    /**
     * A single shared instance with zero counts, returned by every empty() call.
     */
    private static final ObjectDependenciesPersistResult EMPTY = new ObjectDependenciesPersistResult(0, 0, BulkOpResultSummary.<TypedUuid>emptyFailed());

    public static ObjectDependenciesPersistResult empty() {
        return EMPTY;
    }

    public static ObjectDependenciesPersistResult successful(int numSkipped, int numSuccessful){
        return new ObjectDependenciesPersistResult(numSkipped, numSuccessful, BulkOpResultSummary.<TypedUuid>emptyFailed());
    }

    public static ObjectDependenciesPersistResult result(int numSkipped, int numSuccessful, Map<TypedUuid, ErrorMetadata> failed) {
        return new ObjectDependenciesPersistResult(numSkipped, numSuccessful, failed);
    }

    public static Equivalence<ObjectDependenciesPersistResult> equalCountsCheck() {
        return BulkOpResultSummary.equalCountsCheck();
    }

}
