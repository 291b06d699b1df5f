package com.torneno.ix;

import com.torneno.suiteapi.common.LocaleString;

import java.util.Objects;

/**
 * Key of the export parameters of one exported object: its (localized) name, by which the parameters file is
 * sorted, and its uuid, which identifies the object. Keys are equal when their uuids are.
 *
 * @param <U> the uuid type
 */
public final class ParameterizedExportPropertiesKey<U> {
  private final LocaleString name;
  private final U uuid;

  public ParameterizedExportPropertiesKey(LocaleString name, U uuid) {
    this.name = Objects.requireNonNull(name, "name");
    this.uuid = Objects.requireNonNull(uuid, "uuid");
  }

  public LocaleString getName() {
    return name;
  }

  public U getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ParameterizedExportPropertiesKey && uuid.equals(((ParameterizedExportPropertiesKey<?>) obj).uuid);
  }

  @Override
  public int hashCode() {
    return uuid.hashCode();
  }

  @Override
  public String toString() {
    return uuid.toString();
  }
}
