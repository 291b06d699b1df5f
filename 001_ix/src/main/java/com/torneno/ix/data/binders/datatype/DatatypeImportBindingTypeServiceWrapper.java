/*
 * Resolves datatype qualified names to datatype ids. It first checks a name-keyed map built from
 * the datatypes given to the constructor, then falls back to DatatypeUtils with the type service.
 * The single-name bind returns null for an unknown name, and bindNotNull turns that null into an
 * UnresolvedException. The collection forms loop over these two and keep the input order in a
 * LinkedHashMap.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Type;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.util.DatatypeUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Convenience class to wrap TypeService as a Binding implementation.
 * bindNotNull raises an UnresolvedException when a datatype cannot be found.
 *
 * This wrapper takes a set of "pre-found" datatypes so queries do not
 * necessarily require a TypeService lookup.
 *
 */
public class DatatypeImportBindingTypeServiceWrapper implements Binding<QName, Long> {
  private final TypeService ts;
  /**
   * Keyed by qualified name; when two cached datatypes share a name, the later one in the
   * collection wins.
   */
  private final Map<QName, Datatype> qNameToDatatype;

  public DatatypeImportBindingTypeServiceWrapper(TypeService typeService, Datatype ... cache){
    // With no datatypes passed, the cache is empty and every lookup goes to the type service.
    this(typeService, Arrays.asList(cache));
  }

  public DatatypeImportBindingTypeServiceWrapper(TypeService typeService, Collection<Datatype> cache){
    this.ts = typeService;
    this.qNameToDatatype = new HashMap<QName, Datatype>();
    for (Datatype datatype : cache) {
      this.qNameToDatatype.put(datatype.getQualifiedName(), datatype);
    }
  }

  @Override
  public Long bindNotNull(QName datatypeQName) throws UnresolvedException {
    Long datatypeId = bind(datatypeQName);
    if (datatypeId == null){
      throw new UnresolvedException(Type.DATATYPE, datatypeQName);
    }
    return datatypeId;
  }

  @Override
  public Long bind(QName datatypeQName) throws UnresolvedException {
    Datatype datatype = this.getDatatype(datatypeQName);
    if (datatype == null){
      return null;
    } else {
      return datatype.getId();
    }
  }

  @Override
  public Map<QName, Long> bind(Collection<QName> datatypeQNames) {
    // Each distinct input name gets an entry holding its id or null, so names given twice collapse
    // into one entry.
    Map<QName, Long> m = new LinkedHashMap<QName, Long>(datatypeQNames.size());
    for (QName datatypeQName : datatypeQNames){
      try{
        m.put(datatypeQName, this.bind(datatypeQName));
      } catch(UnresolvedException ux) {
        m.put(datatypeQName, null);
      }
    }
    return m;
  }

  @Override
  public Map<QName, Long> bindNotNull(Collection<QName> datatypeQNames) {
    // Unlike bind, unresolved names get no entry: inputs A (known) and B (unknown) yield a map
    // that holds only A.
    Map<QName, Long> m = new LinkedHashMap<QName, Long>(datatypeQNames.size());
    for (QName datatypeQName : datatypeQNames){
      try{
        m.put(datatypeQName, this.bindNotNull(datatypeQName));
      } catch(UnresolvedException ux) {
        // unresolved names are left out of the result
      }
    }
    return m;
  }

  private Datatype getDatatype(QName datatypeQName){
    Datatype datatype = qNameToDatatype.get(datatypeQName);
    // Misses are not added to the cache, so each lookup of an uncached name queries the type
    // service again.
    if(datatype==null) {
      datatype = DatatypeUtils.getDatatype(datatypeQName, ts);
    }
    return datatype;
  }
}
