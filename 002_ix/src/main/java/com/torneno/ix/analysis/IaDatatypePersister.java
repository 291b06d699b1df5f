/*
 * Adapts datatypes for impact-analysis persistence under the single DATATYPE type id, using the
 * datatype's qualified name in place of a uuid and storing no role map.
 */
package com.torneno.ix.analysis;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;

import javax.xml.namespace.QName;

public class IaDatatypePersister extends IaPersister<Datatype, Long, QName> {

  public IaDatatypePersister(IaPersisterContext ctx) {
    super(ctx);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.DATATYPE.equals(type);
  }

  @Override
  protected Long getType(Datatype value) {
    return AppianTypeLong.DATATYPE;
  }

  @Override
  protected Long getId(Datatype value) {
    return value.getId();
  }

  @Override
  protected QName getUuid(Datatype value) {
    return value.getQualifiedName();
  }

  @Override
  protected Object getObjectForIxCache(Datatype value) {
    return value;
  }

  @Override
  protected Object getRoleMapForIxCache(Datatype value) {
    // Datatypes carry no role map here, so null is cached.
    return null;
  }
}
