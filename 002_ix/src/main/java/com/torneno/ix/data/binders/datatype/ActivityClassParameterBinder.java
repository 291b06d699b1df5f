/*
 * Binds an activity class parameter's ordinary typed-value references through the parent binder.
 * Outside export, it then converts the parameter's interior expressions from JDOM XML elements
 * into objects, using the type handler for the parameter's instance datatype. Datatype names
 * inside that XML are resolved through a DatatypeImportBinding built from the binding map's import
 * binding and the current reference context.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.common.xml.XmlFormat;
import com.torneno.common.xml.XmlJdomUtils;
import com.torneno.ix.Operation;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.handlers.TypeHandler;
import com.torneno.type.handlers.TypeHandlerFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class ActivityClassParameterBinder extends TypedValueBinder<ActivityClassParameter> {

  private static final Logger LOG = Logger.getLogger(ActivityClassParameterBinder.class);

  @Override public void bindRefs(ActivityClassParameter tv, ReferenceContext refCtx, SimpleCustomBinder.BindingMap bm, ServiceContext sc)
      throws UnresolvedException {
    super.bindRefs(tv, refCtx, bm, sc);
    handleInteriorExpressions(tv, refCtx, bm, sc);
  }

  private void handleInteriorExpressions(ActivityClassParameter acp, ReferenceContext refCtx, SimpleCustomBinder.BindingMap bm, ServiceContext sc) {
    // Interior expressions are only converted from XML on non-export operations
    if (bm.getOperation() == Operation.EXPORT) {
      return;
    }
    Object[] interiorExpressions = acp.getInteriorExpressions();
    // ArrayUtils.isEmpty is true for both null and a zero-length array, so either one leaves the
    // parameter untouched.
    if (ArrayUtils.isEmpty(interiorExpressions)) {
      return;
    }

    // The test is on the array's runtime type, so an Object[] that holds only Elements still fails
    // it; the values are then left as they are and only a warning is logged.
    if (!(interiorExpressions instanceof Element[])) {
      LOG.warn("Interior Expressions: Expecting \"" + Element[].class.getName() + "\" but " + "was \""
          + interiorExpressions.getClass().getName() + "\"");
      return;
    }

    Element[] ieXml = (Element[]) interiorExpressions;

    TypeService ts = ServiceLocator.getTypeService(sc);
    Long acpDatatypeId = acp.getInstanceType();
    Datatype acpDatatype = ts.getType(acpDatatypeId);
    // Wraps the binding map's datatype import binding with refCtx, so each datatype name found in
    // the XML is bound with this context's options and breadcrumbs.
    DatatypeImportBinding datatypeBinding = new DatatypeImportBinding(ts, bm.getDatatypeImportBinding(), refCtx);
    interiorExpressions = convertInteriorExpressionsFromXml(ieXml, acpDatatype, datatypeBinding);
    acp.setInteriorExpressions(interiorExpressions);
  }

  public static Object[] convertInteriorExpressionsFromXml(Element[] interiorExpressionsXml, Datatype acpDatatype,
      DatatypeImportBinding datatypeBinding) {
    try {
      TypeHandler th = TypeHandlerFactory.getTypeHandler(acpDatatype.getId());
      // Any exception from the handler lookup or the conversion, including a failed cast of the
      // result to Object[], is rethrown unchecked with the datatype and the compact serialized XML
      // in the message.
      return (Object[]) th.convertInteriorExpressionsFromXml(interiorExpressionsXml, acpDatatype, datatypeBinding);
    } catch (Exception e) {
      throw new RuntimeException("An error occurred while trying to convert the ACP interior expressions from XML. acpDt="
          + acpDatatype + ", interiorExpressionsXml=" + XmlJdomUtils.serializeToStrings(interiorExpressionsXml, XmlFormat.COMPACT), e);
    }
  }
}
