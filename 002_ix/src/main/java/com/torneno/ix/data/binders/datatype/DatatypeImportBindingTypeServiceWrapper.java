/*
 * Binds datatype qualified names to ids for the ix binding machinery, checking a seed set of
 * datatypes given at construction before asking the type service. The seed map is filled once and
 * never grows, and the parent binder is configured with CacheConfig.NONE. With an empty varargs
 * call every lookup goes to the type service.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Type;
import com.torneno.ix.binding.AbstractBinder;
import com.torneno.ix.binding.Binding;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A wrapper for type service which maps cDT qualified names to cDT IDs.
 */
public class DatatypeImportBindingTypeServiceWrapper extends AbstractBinder<QName, Long> implements Binding<QName, Long> {
  
  private final TypeService ts;

  private final Map<QName, Datatype> qNameToDatatype;

  public DatatypeImportBindingTypeServiceWrapper(TypeService typeService, Datatype... cache) {
    this(typeService, Arrays.asList(cache));
  }

  public DatatypeImportBindingTypeServiceWrapper(TypeService typeService, Collection<Datatype> cache) {
    //This class is not storing any data between requests.
    super(Type.DATATYPE, CacheConfig.NONE);
    ts = typeService;
    qNameToDatatype = new HashMap<>();
    for (Datatype dt : cache) {
      // Seeds are keyed by qualified name, so if two datatypes share a name the later one in the
      // collection wins.
      qNameToDatatype.put(dt.getQualifiedName(), dt);
    }
  }

  @Override
  protected Map<QName, Long> bind0(Collection<QName> qnames) {
    // LinkedHashMap keeps the input order, and names that resolve to no datatype are left out
    // rather than mapped to null.
    Map<QName, Long> bindings = new LinkedHashMap<>();
    for (QName qname : qnames) {
      Datatype dt = getDatatype(qname);
      if (dt != null) {
        bindings.put(qname, dt.getId());
      }
    }
    return bindings;
  }

  private Datatype getDatatype(QName datatypeQName) {
    Datatype datatype = qNameToDatatype.get(datatypeQName);
    if (datatype == null) {
      datatype = ts.getTypeByQualifiedName(datatypeQName);
    }
    // note: we don't put new datatypes into the cache
    return datatype;
  }

}
