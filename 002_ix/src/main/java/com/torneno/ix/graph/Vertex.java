package com.torneno.ix.graph;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Equivalence;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

public class Vertex {

  public enum IdEquivalenceType {
    IGNORE_IDS(IGNORE_IDS_EQUIVALENCE),
    /**
     * Ignores Ids for all non-Datatypes. Things like haul id or object id won't
     * impact equivalence for non-Datatypes.
     */
    IGNORE_ONLY_NON_DATATYPE_IDS(IGNORE_ONLY_NON_DATATYPE_IDS_EQUIVALENCE);
    private final Equivalence<Id> equivalence;

    private IdEquivalenceType(Equivalence<Id> equivalence) {
      this.equivalence = Preconditions.checkNotNull(equivalence);
    }
  }

  /**
   * Equivalence based on {@link Id#equals(Object)}: uuids are compared when present, ids otherwise.
   */
  private static final Equivalence<Id> IGNORE_IDS_EQUIVALENCE = new Equivalence<Id>() {
    @Override
    protected boolean doEquivalent(Id a, Id b) {
      return a.equals(b);
    }

    @Override
    protected int doHash(Id id) {
      return id.hashCode();
    }
  };

  /**
   * Equivalence that ignores ids only for non-Datatypes.
   */
  private static final Equivalence<Id> IGNORE_ONLY_NON_DATATYPE_IDS_EQUIVALENCE = new Equivalence<Id>() {
    @Override
    protected boolean doEquivalent(Id a, Id b) {
      return doIgnoreOnlyNonDatatypeIdsEquivalent(a, b);
    }

    @Override
    protected int doHash(Id a) {
      return doIgnoreOnlyNonDatatypeIdsHash(a);
    }
  };

  private final Id id;
  private final Equivalence<Id> idEquivalence;

  private Vertex(Id id, IdEquivalenceType idEquivalenceType) {
    this.id = Preconditions.checkNotNull(id, "id is null");
    this.idEquivalence = Preconditions.checkNotNull(idEquivalenceType).equivalence;
  }

  public static Vertex v(Id id, IdEquivalenceType idEquivalenceType) {
    return new Vertex(id, idEquivalenceType);
  }

  public Id getId() {
    return id;
  }

  /**
   * Returns a {@link TypedValue} representing the {@link #getId()} value as a typeId/id TypedValue.
   * 
   * @return a TypedValue with the typeId as the type and id as the value
   */
  public TypedValue getIdTv() {
    return new TypedValue(id.getTypeId(), id.getId());
  }

  /**
   * Returns a {@link TypedValue} representing the {@link #getId()} value as a typeLong/uuid TypedValue  .
   * 
   * @return a TypedValue with the value of the uuid of the id defined in the node as the value and AppianTypeLong.STRING as the type. 
   */
  public TypedValue getUuidTv() {
    return new TypedValue(AppianTypeLong.STRING, id.getUuid());
  }
  
  @Override
  public String toString() {
    return id.toString();
  }

  @Override
  public int hashCode() {
    /*
     * The hash combines the id hash under the configured equivalence with the equivalence itself.
     */
    return Objects.hash(idEquivalence.hash(id), idEquivalence);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || !(obj instanceof Vertex)) {
      return false;
    }
    Vertex other = (Vertex) obj;

    if (!Objects.equals(idEquivalence, other.idEquivalence)) {
      return false;
    }

    return idEquivalence.equivalent(id, other.id);
  }

  /**
   * Function that converts a Vertex to its underlying id.
   * 
   * @return function
   */
  public static Function<Vertex, Id> selectId() {
    return Vertex::getId;
  }

  /**
   * Function that converts a Vertex to a {@link TypedValue}.
   * 
   * @return function
   */
  public static Function<Vertex, TypedValue> idToTypedValue() {
    return vertex -> new TypedValue(vertex.getId().getTypeId(), vertex.getId().getId());
  }

  /**
   * Internal implementation where non-Datatypes are equal when the typeId and the uuids match.
   * For Datatypes, the typeId, the uuids and the ids must all match. When uuids are missing or empty,
   * the ids are compared instead.
   * 
   * @param a left item
   * @param b right item
   * @return true or false
   */
  private static boolean doIgnoreOnlyNonDatatypeIdsEquivalent(Id a, Id b) {
    Long aTypeId = a.getTypeId();
    Long bTypeId = b.getTypeId();
    Object aId = a.getId();
    Object bId = b.getId();
    Object aUuid = a.getUuid();
    Object bUuid = b.getUuid();

    if (!aTypeId.equals(bTypeId)) {
      return false;
    }

    boolean areStringUuids = aUuid instanceof String && bUuid instanceof String;
    boolean areNonEmptyStringUuids = areStringUuids && !Strings.isNullOrEmpty((String) aUuid) && !Strings.isNullOrEmpty((String) bUuid);
    boolean areNonNullNonStringUuids = !areStringUuids && aUuid != null && bUuid != null;
    if (areNonEmptyStringUuids || areNonNullNonStringUuids) {
      if (!aUuid.equals(bUuid)) {
        return false;
      }
      if (AppianTypeLong.DATATYPE.equals(aTypeId)) {
        if (aId == null) {
          if (bId != null) {
            return false;
          }
        } else if (!aId.equals(bId)) {
          return false;
        }
      }
    } else if (aId == null) {
      if (bId != null) {
        return false;
      }
    } else if (!aId.equals(bId)) {
      return false;
    }
    return true;
  }

  /**
   * Hash matching {@link #doIgnoreOnlyNonDatatypeIdsEquivalent(Id, Id)}: non-Datatypes hash on typeId and uuid,
   * Datatypes also include the id.
   * 
   * @param a id
   * @return hashcode
   */
  private static int doIgnoreOnlyNonDatatypeIdsHash(Id a) {
    Long typeId = a.getTypeId();
    Object id = a.getId();
    Object uuid = a.getUuid();
    /*
     * Use uuid unless it is null or an empty string, then fall back on id.
     */
    if (uuid == null || (uuid instanceof String && ((String) uuid).isEmpty())) {
      return Objects.hash(typeId, id);
    } else {
      if (AppianTypeLong.DATATYPE.equals(typeId)) {
        return Objects.hash(typeId, uuid, id);
      } else {
        return Objects.hash(typeId, uuid);
      }
    }
  }

}
