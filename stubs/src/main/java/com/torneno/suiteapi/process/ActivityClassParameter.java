/* Stand-in for the server platform (not part of ix): a parameter of a node's activity: a typed value, optionally computed
 * by an expression. Interior expressions are the expressions inside the value; they are not part of the model's XML.
 * In the model's XML the value is written as the platform writes typed values (TypedValueAdapter). */
package com.torneno.suiteapi.process;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.data.binders.datatype.ActivityClassParameterBinder;
import com.torneno.ix.refs.ComplexForeignKey;
import com.torneno.ix.refs.ForeignKeyCustomBinder;
import com.torneno.ix.xml.adapters.TypedValueAdapter;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;

@ComplexForeignKey(nullable = false, breadcrumb = BreadcrumbText.SKIP)
@ForeignKeyCustomBinder(binder = ActivityClassParameterBinder.class)
public class ActivityClassParameter extends TypedValue {
  private String name;
  private String expression;
  private Object[] interiorExpressions;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  @XmlTransient
  public Object[] getInteriorExpressions() {
    return interiorExpressions;
  }

  public void setInteriorExpressions(Object[] interiorExpressions) {
    this.interiorExpressions = interiorExpressions;
  }

  /** The XML form of a parameter: its name, expression and typed value. */
  public static class Xml {
    @XmlElement
    public String name;
    @XmlElement
    public String expression;
    @XmlAnyElement
    public Element typedValue;
  }

  public static class XmlAdapter extends javax.xml.bind.annotation.adapters.XmlAdapter<Xml, ActivityClassParameter> {
    private final TypedValueAdapter typedValues =
        new TypedValueAdapter(ServiceContextFactory.getAdministratorServiceContext());

    @Override
    public Xml marshal(ActivityClassParameter acp) throws Exception {
      Xml xml = new Xml();
      xml.name = acp.getName();
      xml.expression = acp.getExpression();
      xml.typedValue = typedValues.marshal(new TypedValue(acp.getInstanceType(), acp.getValue()));
      return xml;
    }

    @Override
    public ActivityClassParameter unmarshal(Xml xml) throws Exception {
      ActivityClassParameter acp = new ActivityClassParameter();
      acp.setName(xml.name);
      acp.setExpression(xml.expression);
      TypedValue tv = xml.typedValue == null ? null : typedValues.unmarshal(xml.typedValue);
      if (tv != null) {
        acp.setInstanceType(tv.getInstanceType());
        acp.setValue(tv.getValue());
      }
      return acp;
    }
  }
}
