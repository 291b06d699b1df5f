/* Stand-in for the server platform (not part of ix): the Java class of the values of a datatype. */
package com.torneno.type;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

import com.google.common.collect.ImmutableMap;

public final class TypeClassResolver {
  private static final Map<Long, Class<?>> CLASSES = ImmutableMap.<Long, Class<?>>builder()
    .put(AppianTypeLong.STRING, String.class).put(AppianTypeLong.STRING_KEY, String.class)
    .put(AppianTypeLong.INTEGER, Long.class).put(AppianTypeLong.INTEGER_KEY, Long.class)
    .put(AppianTypeLong.DOUBLE, Double.class).put(AppianTypeLong.BOOLEAN, Boolean.class)
    .put(AppianTypeLong.DATE, Date.class).put(AppianTypeLong.TIME, Time.class)
    .put(AppianTypeLong.TIMESTAMP, Timestamp.class).build();

  private TypeClassResolver() {
  }

  public static Class<?> getTypeClass(Long datatypeId, ExtendedDataTypeProvider dtp) {
    Class<?> c = CLASSES.get(ExtendedTypeServiceImpl.kindOf(datatypeId, dtp));
    return c == null ? Object.class : c;
  }
}
