/*
 * Picks, from a map of parsed property keys, only the values meant for one object, identified by
 * its type and uuid. The values are keyed by field name so they can be looked up directly.
 */
package com.torneno.ix;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ParameterizedImportProperties<U> {

  private final Map<String, String> fieldNameToValue;
  private final Type<?, ?, U> type;
  private final U uuid;

  public ParameterizedImportProperties(Map<ParameterizedPropertyKey, String> propertyKeyToValue, Type<?, ?, U> type, U uuid) {
    Map<String, String> filteredPropertyMap = Maps.newHashMap();
    if (null != propertyKeyToValue) {
      // Keeps entries whose key matches both type.getKey() and uuid.toString(); e.g. with type key
      // "t" and uuid "u1", "t.u1.name" is kept as "name" and "t.u2.name" is dropped. The kept keys
      // differ only in field name, so toMap meets no duplicate keys.
      filteredPropertyMap = propertyKeyToValue.entrySet()
              .stream()
              .filter(propertyEntry -> propertyEntry.getKey().isPropertyForObject(type, uuid))
              .collect(Collectors.toMap(propertyEntry -> propertyEntry.getKey().getFieldName(), Map.Entry::getValue));
    }
    // A null input map leaves this empty, not null.
    this.fieldNameToValue = filteredPropertyMap;
    this.type = type;
    this.uuid = uuid;
  }

  public Optional<String> getValueByFieldName(String fieldName) {
    // Empty when the field was not supplied for this object.
    return Optional.ofNullable(fieldNameToValue.get(fieldName));
  }

  public Collection<String> getAllFieldNames() {
    return fieldNameToValue.keySet();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("uuid", uuid)
            .add("fieldNameToValue", fieldNameToValue)
            .toString();
  }
}
