package com.torneno.ix.analysis.index;

import com.appian.dl.cdt.DatatypeBuilder;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.Immutable;
import javax.xml.namespace.QName;

/**
 * Relationships from object to other objects in IA (what this object depends on).
 */
@Immutable
public final class ObjectDependencies extends ObjectRelationships{
    public static final String PROP_TYPE = "type";
    public static final String PROP_UUID = "uuid";
    public static final String PROP_VERSION = "version";

    public static final String PROP_RELATIONSHIPS = "relationships";

    private static final NamedTypedValue[] FIELDS;
    private static final Datatype DT;

    private static final int UUID_FIELD_IDX = 0;
    private static final int TYPE_FIELD_IDX = UUID_FIELD_IDX + 1;
    private static final int VERSION_FIELD_IDX = TYPE_FIELD_IDX + 1;
    private static final int RELATIONSHIPS_FIELD_IDX = VERSION_FIELD_IDX + 1;

    static {
        List<NamedTypedValue> fields = Lists.newArrayList();
        fields.add(new NamedTypedValue(PROP_UUID, AppianTypeLong.STRING));
        fields.add(new NamedTypedValue(PROP_TYPE, AppianTypeLong.STRING));
        fields.add(new NamedTypedValue(PROP_VERSION, AppianTypeLong.INTEGER));

        fields.add(new NamedTypedValue(PROP_RELATIONSHIPS, IaCdt.RELATIONSHIP_LIST.id()));

        FIELDS = fields.toArray(new NamedTypedValue[fields.size()]);
        DT = DatatypeBuilder.recordBuilder(IaCdt.OBJECT_DEPENDENCIES.id()).addFields(FIELDS)
                .qName(new QName("http://www.appian.com/ae/types/2009", ObjectDependencies.class.getSimpleName())).build();

    }

    private ObjectDependencies(final Builder builder){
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
    public static final class Builder extends ObjectRelationships.AbstractBuilder<Builder, ObjectDependencies> {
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
        public ObjectDependencies build() {
            return new ObjectDependencies(this);
        }
    }

    /**
     * Obtains the Appian datatype for persisting this object
     */
    public static Datatype getDatatype() {
        return DT;
    }

    /**
     * Converts the object to a TypedValue
     */
    public static TypedValue toTv(ObjectDependencies dependencies) {
        Object[] value  = new Object[FIELDS.length];
        value[UUID_FIELD_IDX] = dependencies.getUuid();
        value[TYPE_FIELD_IDX] = dependencies.getType().getName();
        value[VERSION_FIELD_IDX] = dependencies.getVersion();

        Set<Relationship> relationshipsSet = dependencies.getRelationships();

        Object[] relationshipsArray = new Object[relationshipsSet.size()];
        int i = 0;
        for(Relationship rel : relationshipsSet) {
            relationshipsArray[i] = Relationship.toObjectArray(rel);
            i++;
        }

        value[RELATIONSHIPS_FIELD_IDX] = relationshipsArray;

        return new TypedValue(DT.getId(), value);
    }

    /**
     * Converts a TypedValue to this object
     */
    public static ObjectDependencies fromTv(TypedValue tv) {
        return fromTvFilteredByType(tv, IaType.ALL_TYPES);
    }

    /**
     * Converts an iterable of TypedValues to a list of this object
     */
    public static List<ObjectDependencies> fromTv(Iterable<TypedValue> tvs){
        List<ObjectDependencies> result = Lists.newArrayListWithExpectedSize(Iterables.size(tvs));
        for(TypedValue tv: tvs){
            result.add(fromTv(tv));
        }
        return result;
    }

    private static Builder makeBuilder(TypedValue tv) {
        Object[] value  = (Object[]) tv.getValue();
        String uuid = (String) value[UUID_FIELD_IDX];
        IaType primaryType = IaType.valueOfName((String) value[TYPE_FIELD_IDX]);
        Long version = (Long) value[VERSION_FIELD_IDX];

        return ObjectDependencies.builder(primaryType, uuid, version);
    }

    /**
     * Converts a TypedValue to this object filtered by
     * a set of IATypes
     */
    public static ObjectDependencies fromTvFilteredByType(TypedValue tv, Set<IaType> dependencyTypesToInclude) {
        Builder builder = makeBuilder(tv);
        return buildWithRelationshipsFilteredByType(builder, tv, dependencyTypesToInclude);
    }

    /**
     * Converts an iterable of TypedValues to a list of this object
     * filtered by a set of IATypes
     */
    public static List<ObjectDependencies> fromTvFilteredByType(
        Iterable<TypedValue> tvs,
        Set<IaType> dependencyTypesToInclude
    ) {
        List<ObjectDependencies> result = Lists.newArrayListWithExpectedSize(Iterables.size(tvs));

        for(TypedValue tv: tvs) {
            result.add(fromTvFilteredByType(tv, dependencyTypesToInclude));
        }

        return result;
    }

    /**
     * Converts a TypedValue to this object, keeping only data type
     * relationships whose id is in the given set of type ids
     */
    public static ObjectDependencies fromTvFilteredByDatatypeId(TypedValue tv, Set<Long> typeIds) {
        Builder builder = makeBuilder(tv);
        return buildWithRelationshipsFilteredByDatatypeId(builder, tv, typeIds);
    }

    /**
     * Converts an iterable of TypedValues to a set of this object, keeping
     * only data type relationships whose id is in the given set of type ids.
     *
     * Objects left without any relationships after filtering are omitted.
     */
    public static Set<ObjectDependencies> fromTvFilteredByDatatypeId(
        Iterable<TypedValue> tvs,
        Set<Long> typeIds
    ) {
        Set<ObjectDependencies> result = Sets.newHashSetWithExpectedSize(Iterables.size(tvs));

        for(TypedValue tv: tvs) {
            ObjectDependencies od = fromTvFilteredByDatatypeId(tv, typeIds);
            if (od.numRelationships() > 0) {
                result.add(od);
            }
        }

        return result;
    }

    public static TypedUuid getTypedUuidFromTv(TypedValue tv) {
        Object[] value = (Object[]) tv.getValue();
        String uuid = (String) value[UUID_FIELD_IDX];
        IaType type = IaType.valueOfName((String) value[TYPE_FIELD_IDX]);
        return new TypedUuid(type, uuid);
    }

    /**
     * Builds with relationships from {@link TypedValue} filtered by a set of
     * IATypes
     *
     */
    private static ObjectDependencies buildWithRelationshipsFilteredByType(Builder builder, TypedValue tv, Set<IaType> dependencyTypesToInclude) {
        Object[] value  = (Object[]) tv.getValue();
        Object[] relationships = (Object[]) value[RELATIONSHIPS_FIELD_IDX];

        for (Object relationship : relationships) {
            Object[] relatedArray = (Object[])relationship;
            IaType relationshipType = Relationship.getTypeFromObjectArray(relatedArray);
            if (dependencyTypesToInclude.contains(relationshipType)) {
                builder.add(Relationship.fromObjectArray(relatedArray));
            }
        }

        return builder.build();
    }

    /**
     * Builds with relationships from {@link TypedValue}, keeping only data type
     * relationships whose id is in the given set of type ids
     *
     */
    private static ObjectDependencies buildWithRelationshipsFilteredByDatatypeId(
        Builder builder,
        TypedValue tv,
        Set<Long> typeIds
    ) {
        Object[] value  = (Object[]) tv.getValue();
        Object[] relationships = (Object[]) value[RELATIONSHIPS_FIELD_IDX];

        for (Object relationship : relationships) {
            Object[] relatedArray = (Object[])relationship;
            IaType relationshipType = Relationship.getTypeFromObjectArray(relatedArray);
            Long id = Relationship.getIdFromObjectArray(relatedArray);
            if (relationshipType == IaType.DATA_TYPE && typeIds.contains(id)) {
                builder.add(Relationship.fromObjectArray(relatedArray));
            }
        }

        return builder.build();
    }

}
