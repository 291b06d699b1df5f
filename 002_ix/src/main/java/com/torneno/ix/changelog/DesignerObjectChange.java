/*
 * Holds one change to a designer object within a transaction: transaction id, timestamp, object
 * type id, an optional numeric object id, a required uuid and whether the object was upserted or
 * deleted. Fields are final and checked once in the package-private constructor.
 */
package com.torneno.ix.changelog;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.sql.Timestamp;
import java.util.Objects;

import javax.annotation.Nullable;

public class DesignerObjectChange {
    private final long txnId;
    private final Timestamp ts;
    private final long objectTypeId;
    /**
     * Null for changes built from K transaction metadata, which supply only a uuid; RDBMS changes
     * carry the value id.
     */
    private final Long objectId;
    private final String objectUuid;
    private final ChangeType changeType;

    /**
     * Checks run in field order: a null ts throws NullPointerException, then a null or empty uuid
     * throws IllegalArgumentException, then a null changeType throws NullPointerException.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP2", justification = "We can't change java.sql.Timestamp")
    DesignerObjectChange(long txnId, Timestamp ts, long objectTypeId, @Nullable Long objectId, String objectUuid, ChangeType changeType) {
        this.txnId = txnId;
        this.ts = Objects.requireNonNull(ts, "ts");
        this.objectTypeId = objectTypeId;
        this.objectId = objectId;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(objectUuid), "objectUuid");
        this.objectUuid = objectUuid;
        this.changeType = Objects.requireNonNull(changeType, "changeType");
    }

    public long getTxnId() {
        return txnId;
    }

    /**
     * Returns the stored Timestamp itself, and java.sql.Timestamp is mutable, so a caller that
     * changes it changes this record.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "We can't change java.sql.Timestamp")
    public Timestamp getTs() {
        return ts;
    }

    public long getObjectTypeId() {
        return objectTypeId;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getObjectUuid() {
        return objectUuid;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DesignerObjectChange{").append("txnId=").append(txnId);
        builder.append(", ts=").append(ts);
        builder.append(", objectTypeId=").append(objectTypeId);
        builder.append(", objectId=").append(objectId);
        builder.append(", objectUuid=").append(objectUuid);
        builder.append(", changeType=").append(changeType).append("}");
        return builder.toString();
    }
}
