package com.torneno.ix.xml.adapters;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.GenericTypedVariable;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Preconditions;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Element;

/**
 * XmlAdapter for GenericTypedVariable instances, delegating to a TypedValueAdapter.
 */
@Deprecated
public class GenericTypedValueAdapter extends XmlAdapter<Element, GenericTypedVariable>
{
  private final TypedValueAdapter delegate;

  /**
   * Creates an adapter without a delegate; marshalling and unmarshalling require
   * an adapter built with a service context.
   */
  public GenericTypedValueAdapter()
  {
    this.delegate = null;
  }

  public GenericTypedValueAdapter(ServiceContext serviceContext)
  {
    this.delegate = new TypedValueAdapter(Preconditions.checkNotNull(serviceContext,
        "Null ServiceContext not allowed"));
  }

  @Override
  public Element marshal(GenericTypedVariable gtv) throws Exception
  {
    return delegate.marshal(gtv);
  }

  @Override
  public GenericTypedVariable unmarshal(Element element) throws Exception
  {
    TypedValue tv = delegate.unmarshal(element);
    if(tv == null)
    {
      return null;
    }

    return new GenericTypedVariable(tv);
  }

}
