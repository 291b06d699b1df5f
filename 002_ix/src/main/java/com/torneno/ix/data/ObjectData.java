/*
 * Groups the type, id, uuid and datatype id of one object, which must all be non-null, with an
 * object and a role map, which may be null. The fields are final and public, and toString leaves
 * out the object and the role map.
 */
package com.torneno.ix.data;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;

import java.util.Objects;

public class ObjectData<H extends Haul< I, U >, I, U, O, R> {
  public final Type<H, I, U> type;
  public final I id;
  public final U uuid;
  public final Long datatypeId;
  public final O object;  
  public final R roleMap;

  public ObjectData( Type<H, I, U> type, I id, U uuid, Long datatypeId, O object, R roleMap ) {
    // Each requireNonNull fails the construction at once with a NullPointerException, so no
    // instance ever has a null key field.
    this.type =  Objects.requireNonNull(type);
    this.id = Objects.requireNonNull(id);
    this.uuid = Objects.requireNonNull(uuid);    
    this.datatypeId = Objects.requireNonNull(datatypeId);    
    // The object and the role map are stored without checks, so readers must allow for null.
    this.object = object;
    this.roleMap = roleMap;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ObjectData{type=")
        .append(type)
        .append(", id=")
        .append(id)
        .append(", uuid=")
        .append(uuid)
        .append(", datatypeId=")
        .append(datatypeId)
        .append("}");
    return builder.toString();
  }
}
