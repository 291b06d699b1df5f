/*
 * Holds the impact side of IA relationships for one object, named by its type and uuid (or a
 * TypedUuid) plus a version. The private constructor takes a finished Builder and passes it to
 * ObjectRelationships, so instances come only from builder(...) followed by build().
 */
package com.torneno.ix.analysis.index;

import javax.annotation.concurrent.Immutable;

/**
 * Relationships from other objects to this object in IA (what depends on this object).
 */
@Immutable
public final class ObjectImpacts extends ObjectRelationships{

    private ObjectImpacts(final Builder builder){
        super(builder);
    }

    /**
     * Starts a builder.
     */
    public static Builder builder(IaType type, String uuid, Long version) {
        return new Builder(type, uuid, version);
    }

    /**
     * Starts a builder.
     */
    public static Builder builder(TypedUuid typedUuid, Long version) {
        return new Builder(typedUuid, version);
    }

    /**
     * Builder.
     */
    public static final class Builder extends ObjectRelationships.AbstractBuilder<Builder, ObjectImpacts> {
        private Builder(IaType type, String uuid, Long version) {
            super(type, uuid, version);
        }

        private Builder(TypedUuid typedUuid, Long version) {
            super(typedUuid, version);
        }

        @Override
        protected Builder me() {
            return this;
        }

        @Override
        public ObjectImpacts build() {
            return new ObjectImpacts(this);
        }
    }
}
