/* Stand-in for the server platform (not part of ix): one object of an import's results: id, uuid, name, type and,
 * for a failure, the error. */
package com.torneno.suiteapi.ix;

import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.Locale;

public class ImportObject {
  private final Object objectId;
  private final String uuid;
  private final String datatypeName;
  private final String name;
  private final Long type;
  private final String error;

  public ImportObject(Object objectId, String uuid, String datatypeName, LocaleString name, Long type, Locale locale,
      Throwable exception) {
    this.objectId = objectId;
    this.uuid = uuid;
    this.datatypeName = datatypeName;
    this.name = name == null ? null : name.get(locale);
    this.type = type;
    this.error = exception == null ? null
        : exception instanceof AppianException ? ((AppianException) exception).getLocalizedMessage(locale) : exception.toString();
  }

  public Object getObjectId() {
    return objectId;
  }

  @Override
  public String toString() {
    return (name == null ? datatypeName : name) + " [type " + type + ", id " + objectId + ", uuid " + uuid + "]"
        + (error == null ? "" : ": " + error);
  }
}
