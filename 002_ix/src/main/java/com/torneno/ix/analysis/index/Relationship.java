/*
 * Immutable value holding a typed object, an optional numeric id and the breadcrumbs that lead to
 * it, plus conversion to and from the flat Object[] form of a record datatype. The record layout
 * is fixed by the parallel FIELDS and FIELD_TYPES arrays and the index constants into them.
 * toObjectArray writes that layout, and fromObjectArray, getTypeFromObjectArray and
 * getIdFromObjectArray read it back, so all of them must change together.
 */
package com.torneno.ix.analysis.index;

import com.appian.dl.cdt.DatatypeBuilder;
import com.torneno.ix.binding.Breadcrumb;
import com.torneno.ix.binding.BreadcrumbType;
import com.torneno.ix.binding.Breadcrumbs;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;
import javax.xml.namespace.QName;

@Immutable
public final class Relationship {

  private final TypedUuid typedUuid;
  private final Long id;
  private final Breadcrumbs breadcrumbs;

  public Relationship(IaType type, String uuid, Breadcrumbs breadcrumbs) {
    this(new TypedUuid(type, uuid), breadcrumbs);
  }

  public Relationship(TypedUuid typedUuid, Breadcrumbs breadcrumbs) {
    this(typedUuid, null, breadcrumbs);
  }

  public Relationship(IaType type, String uuid, Long id, Breadcrumbs breadcrumbs) {
    this(new TypedUuid(type, uuid), id, breadcrumbs);
  }

  /**
   * Only the id may be null; a null typedUuid or null breadcrumbs fails at once with a
   * NullPointerException from Guava's checkNotNull.
   */
  public Relationship(TypedUuid typedUuid, Long id, Breadcrumbs breadcrumbs) {
    this.typedUuid = Preconditions.checkNotNull(typedUuid);
    this.id = id;
    this.breadcrumbs = Preconditions.checkNotNull(breadcrumbs);
  }

  public TypedUuid getTypedUuid() {
    return typedUuid;
  }

  public IaType getType() {
    return typedUuid.getType();
  }

  public String getUuid() {
    return typedUuid.getUuid();
  }

  public Breadcrumbs getBreadcrumbs() {
    return breadcrumbs;
  }

  public Long getId() {
    return id;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getClass().getSimpleName());
    sb.append("{");
    sb.append(typedUuid);
    // A null id is left out of the text entirely rather than printed as null.
    if (id != null) {
      sb.append(", id=").append(id);
    }
    sb.append(", breadcrumbs=").append(breadcrumbs);
    sb.append("}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Relationship that = (Relationship) o;

    // The id takes part in equality, so two relationships to the same object differ when one has
    // id 7 and the other has none.
    return Objects.equals(typedUuid, that.typedUuid) &&
        Objects.equals(id, that.id) &&
        Objects.equals(breadcrumbs, that.breadcrumbs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typedUuid, id, breadcrumbs);
  }

  public static final String PROP_TYPE = "type";
  public static final String PROP_UUID = "uuid";
  public static final String PROP_ID = "id";
  public static final String PROP_BREADCRUMBS = "breadcrumbs";
  public static final String PROP_BREADCRUMB_TYPES = "breadcrumbTypes";
  /**
   * Order matters: each name's position must match its type in FIELD_TYPES and the matching
   * *_FIELD_IDX constant below.
   */
  private static final String[] FIELDS = {
      PROP_TYPE, PROP_UUID, PROP_ID, PROP_BREADCRUMBS, PROP_BREADCRUMB_TYPES };
  private static final Long[] FIELD_TYPES = {
      AppianTypeLong.STRING, AppianTypeLong.STRING, AppianTypeLong.INTEGER, AppianTypeLong.LIST_OF_STRING,
      AppianTypeLong.LIST_OF_STRING };

  private static final int TYPE_FIELD_IDX = 0;
  private static final int UUID_FIELD_IDX = 1;
  private static final int ID_FIELD_IDX = 2;
  private static final int BREADCRUMBS_FIELD_IDX = 3;
  private static final int BREADCRUMB_TYPES_FIELD_IDX = 4;
  /**
   * Must stay below FIELDS and FIELD_TYPES, because static initializers run in textual order and
   * moving this line above them would hand null arrays to the builder.
   */
  private static final List<Datatype> RELATIONSHIP_DTS = DatatypeBuilder.newRecordAndList(
      new QName("http://www.appian.com/ae/types/2009", Relationship.class.getSimpleName()),
      IaCdt.RELATIONSHIP.id(), IaCdt.RELATIONSHIP_LIST.id(), FIELDS, FIELD_TYPES);

  /**
   * Element 0 of the built list serves as the single record type and element 1 as its list type.
   */
  public static Datatype getDatatype() {
    return RELATIONSHIP_DTS.get(0);
  }

  public static Datatype getListDatatype() {
    return RELATIONSHIP_DTS.get(1);
  }

  public static Object[] toObjectArray(Relationship relationship) {
    final Object[] value = new Object[FIELDS.length];
    value[TYPE_FIELD_IDX] = relationship.getType().getName();
    value[UUID_FIELD_IDX] = relationship.getUuid();
    value[ID_FIELD_IDX] = relationship.getId();
    // Breadcrumbs become two parallel arrays of equal length: the serialized breadcrumb, and its
    // type byte as a decimal string at the same index, so a type byte of 3 is stored as "3".
    final Object[] breadcrumbsArray = new Object[relationship.getBreadcrumbs().size()];
    final Object[] breadcrumbTypesArray = new Object[relationship.getBreadcrumbs().size()];
    int i = 0;
    for (Breadcrumb breadcrumb : relationship.getBreadcrumbs().getBreadcrumbList()) {
      breadcrumbsArray[i] = breadcrumb.serialize();
      breadcrumbTypesArray[i] = Byte.toString(breadcrumb.getBreadcrumbType().getByteValue());
      i++;
    }
    value[BREADCRUMBS_FIELD_IDX] = breadcrumbsArray;
    value[BREADCRUMB_TYPES_FIELD_IDX] = breadcrumbTypesArray;
    return value;
  }

  /**
   * Expects the layout written by toObjectArray, with both breadcrumb arrays as String[]. A wrong
   * element type throws ClassCastException, and a types array shorter than the breadcrumbs array
   * throws ArrayIndexOutOfBoundsException.
   */
  public static Relationship fromObjectArray(Object[] value) {
    final IaType type = IaType.valueOfName((String) value[TYPE_FIELD_IDX]);
    final String uuid = (String) value[UUID_FIELD_IDX];
    final Long id = (Long) value[ID_FIELD_IDX];
    final String[] breadcrumbsArray = (String[]) value[BREADCRUMBS_FIELD_IDX];
    final String[] breadcrumbTypesArray = (String[]) value[BREADCRUMB_TYPES_FIELD_IDX];
    final List<Breadcrumb> breadcrumbList = Lists.newArrayListWithExpectedSize(breadcrumbsArray.length);
    for (int i = 0; i < breadcrumbsArray.length; i++) {
      breadcrumbList.add(Breadcrumb.fromSerialized(breadcrumbsArray[i],
          BreadcrumbType.valueOfByte(Byte.parseByte(breadcrumbTypesArray[i]))));
    }
    return new Relationship(type, uuid, id, new Breadcrumbs(breadcrumbList));
  }

  /**
   * Reads a single field without building the whole Relationship, so no breadcrumbs are parsed.
   */
  public static IaType getTypeFromObjectArray(Object[] value) {
    return IaType.valueOfName((String) value[TYPE_FIELD_IDX]);
  }

  public static Long getIdFromObjectArray(Object[] value) {
    return (Long) value[ID_FIELD_IDX];
  }
}
