/*
 * Represents a property key made of a type key, a uuid and a field name, joined with dots in the
 * form type.uuid.fieldName. Keys come either from typed values or by parsing a string. Equality
 * and hashing use all three parts.
 */
package com.torneno.ix;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class ParameterizedPropertyKey {

  private final String type;
  private final String uuid;
  private final String fieldName;

  private ParameterizedPropertyKey(String type, String uuid, String fieldName) {
    this.type = type;
    this.uuid = uuid;
    this.fieldName = fieldName;
  }

  public static <U> ParameterizedPropertyKey of(Type<?, ?, U> type, U uuid, String fieldName) {
    // Stores the uuid's toString form, which isPropertyForObject later compares against.
    return new ParameterizedPropertyKey(type.getKey(), uuid.toString(), fieldName);
  }

  public static ParameterizedPropertyKey of(String propertyKey) throws IllegalArgumentException {
    // -1 argument ensures that trailing empty strings are not lost.
    String[] splitKey = propertyKey.split("\\.", -1);
    // At least two dots are required; "a.b" splits into only two parts and is rejected.
    if (splitKey.length < 3) {
      throw new IllegalArgumentException("Cannot parse property \"" + propertyKey + "\".");
    }

    String type = splitKey[0];
    String uuid = splitKey[1];
    // Everything after the second dot is rejoined as the field name, so "a.b.c.d" gives type "a",
    // uuid "b" and field name "c.d".
    String[] splitFieldName = Arrays.copyOfRange(splitKey, 2, splitKey.length);
    String fieldName = String.join(".", splitFieldName);

    // Catches empty parts the length check lets through, e.g. "a.b." splits into three parts but
    // leaves the field name empty, and ".b.c" leaves the type empty.
    if (Strings.isNullOrEmpty(type) || Strings.isNullOrEmpty(uuid) || Strings.isNullOrEmpty(fieldName)) {
      throw new IllegalArgumentException("Cannot have a null type, uuid, or fieldName for property, but " + "received \"" + propertyKey + "\"");
    }

    return new ParameterizedPropertyKey(type, uuid, fieldName);
  }

  /**
   * Rebuilds the dotted form; for keys parsed by of(String) this reproduces the input.
   */
  public String getPropertyKey() {
    return String.join(".", type, uuid, fieldName);
  }

  public String getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }

  public String getFieldName() {
    return fieldName;
  }

  /**
   * Matches on the object's type key and uuid string only, ignoring the field name.
   */
  public <U> boolean isPropertyForObject(Type<?, ?, U> type, U uuid) {
    return this.type.equals(type.getKey()) && this.uuid.equals(uuid.toString());
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("uuid", uuid)
            .add("fieldName", fieldName)
            .toString();
  }

  @Override
  public boolean equals(Object other) {
    if (null == other || !(other instanceof ParameterizedPropertyKey)) {
      return false;
    }
    ParameterizedPropertyKey otherPropertyKey = (ParameterizedPropertyKey) other;
    return new EqualsBuilder().append(this.type, otherPropertyKey.type).append(this.uuid, otherPropertyKey.uuid)
            .append(this.fieldName, otherPropertyKey.fieldName).build();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(type).append(uuid).append(fieldName).build();
  }

}
