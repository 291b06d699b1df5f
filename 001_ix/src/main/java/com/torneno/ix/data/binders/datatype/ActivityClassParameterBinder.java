/*
 * Binds an activity class parameter in two steps: the inherited typed-value binding runs first,
 * then the parameter's interior expressions are converted from JDOM elements into values. The
 * conversion uses the type handler for the parameter's instance datatype. On import, that datatype
 * is looked up through the type service, and the map's datatype import binding is wrapped so the
 * handler can resolve datatype names inside the XML. Any conversion failure is rethrown as a
 * RuntimeException that carries the datatype and the XML in compact form.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.common.xml.XmlFormat;
import com.torneno.common.xml.XmlJdomUtils;
import com.torneno.ix.Operation;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.handlers.TypeHandler;
import com.torneno.type.handlers.TypeHandlerFactory;
import com.torneno.type.util.DatatypeUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class ActivityClassParameterBinder extends TypedValueBinder<ActivityClassParameter> {
  private final static Logger LOG = Logger.getLogger(ActivityClassParameterBinder.class);

  @Override
  public void bind(ActivityClassParameter tv, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    super.bind(tv, bm, sc);
    handleInteriorExpressions(tv, bm, sc);
  }

  private void handleInteriorExpressions(ActivityClassParameter acp, SimpleCustomBinder.BindingMap bm, ServiceContext sc) {
    Object[] interiorExpressions = acp.getInteriorExpressions();
    Long acpDatatypeId = acp.getInstanceType();
    // Null or zero-length arrays, and every export operation, leave the parameter unchanged.
    if (ArrayUtils.isEmpty(interiorExpressions) ||
        Operation.EXPORT == bm.getOperation()) {
      return;
    }
    // Only an Element[] array is converted; any other array type is logged as a warning and left
    // on the parameter as it is.
    if (interiorExpressions instanceof Element[]) {
      Element[] ieXml = (Element[]) interiorExpressions;
      TypeService ts = ServiceLocator.getTypeService(sc);
      DatatypeImportBinding datatypeBinding = new DatatypeImportBinding(ts, bm.getDatatypeImportBinding());
      Datatype acpDatatype = DatatypeUtils.getDatatype(acpDatatypeId, ts);
      interiorExpressions = convertInteriorExpressionsFromXml(ieXml, acpDatatype, datatypeBinding);
      // The converted values replace the XML elements on the parameter, so a later bind of the
      // same parameter takes the warning branch.
      acp.setInteriorExpressions(interiorExpressions);
    } else {
      LOG.warn("Interior Expressions: Expecting \"" + Element[].class.getName() + "\" but was \""
          + interiorExpressions.getClass().getName() + "\"");
    }
  }

  public static Object[] convertInteriorExpressionsFromXml(Element[] interiorExpressionsXml,
      Datatype acpDatatype, DatatypeImportBinding datatypeBinding) {
    try{
      TypeHandler th = TypeHandlerFactory.getTypeHandler(acpDatatype.getId());
      return (Object[]) th.convertInteriorExpressionsFromXml(interiorExpressionsXml, acpDatatype, datatypeBinding);
    }catch(Exception e){
        throw new RuntimeException("An error occurred while trying to convert the ACP interior expressions from XML. " +
            "acpDt="+acpDatatype+", interiorExpressionsXml="+XmlJdomUtils.serializeToStrings(interiorExpressionsXml, XmlFormat.COMPACT),e);
    }
  }
}
