/*
 * Binds the datatype and value of a TypedValue during import or export, using TypeRefBinder for
 * the type and a per-datatype DataTypeValueBinder for the value. On import, a value of the
 * deferred type that holds an ExternalTypedValue gets its real type resolved from the carried
 * QName, and its raw XML is converted to that datatype. On export, the datatype is recorded in the
 * export binding instead. In both cases, a non-null value then goes to the binder that
 * DatatypeBinderResolver picks, and the result replaces the value.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.common.xml.XmlFormat;
import com.torneno.common.xml.XmlJdomUtils;
import com.torneno.ix.Operation;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.process.xmlconversion.TypedValueConverter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExternalTypedValue;
import com.torneno.type.util.DatatypeUtils;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class TypedValueBinder< T extends TypedValue > extends SimpleCustomBinder< T > {

  /**
   * Instance type marking a value whose real datatype is carried inside an ExternalTypedValue and
   * must be resolved on import.
   */
  public static final Long DEFERRED_TYPED_VALUE_DATATYPE_ID = AppianTypeLong.DEFERRED;

  private static final TypeRefBinder DEFAULT_TYPE_BINDER = new TypeRefBinder();

  @Override
  public void bind(T tv, BindingMap bm, ServiceContext sc) throws UnresolvedException {
    if (tv == null) {
      return;
    }
    TypeRefBinder datatypeBinder = getDatatypeBinder();
    Long datatypeId = tv.getInstanceType();
    TypeService ts = ServiceLocator.getTypeService(sc);
    Datatype datatype = DatatypeUtils.getDatatype(datatypeId, ts);
    Object datatypeValue = tv.getValue();

    Operation operation = bm.getOperation();
    // An import of any other typed value skips type binding here and goes straight to value
    // binding with its existing type.
    if (Operation.IMPORT == operation) {
      if (DEFERRED_TYPED_VALUE_DATATYPE_ID.equals(datatypeId) && datatypeValue instanceof ExternalTypedValue) {
        ExternalTypedValue< ? > eTypedValue = (ExternalTypedValue< ? >) datatypeValue;

        QName datatypeQName = eTypedValue.getType();
        datatypeId = datatypeBinder.findNotNull(datatypeQName, bm.getImportBindingMap(), bm.getDiagnostics(), ts);

        // The instance type and datatype are replaced before conversion, so the converter and the
        // later value binder both see the resolved type rather than the deferred one.
        tv.setInstanceType(datatypeId);
        datatype = DatatypeUtils.getDatatype(datatypeId, ts);

        // Convert TypeValue to datatype
        Binding< QName, Long > importBinding = bm.getDatatypeImportBinding();
        DatatypeImportBinding datatypeBinding = new DatatypeImportBinding(ts, importBinding);
        datatypeValue = toTypedValue(eTypedValue, datatype, datatypeBinding).getValue();
        tv.setValue(datatypeValue);
      }
    } else {
      datatypeBinder.bindNotNull(datatype, bm.getDatatypeExportBinding(), bm.getDiagnostics(), ts);
    }

    // A null value still has its type bound above, but nothing is passed to a value binder.
    if (datatypeValue == null) {
      return;
    }
    DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(datatypeId);
    Object boundValue = tb.bind(datatypeValue, datatype, bm, sc);
    tv.setValue(boundValue);
  }

  /**
   * Subclasses can return another TypeRefBinder to change how datatypes are bound; by default, one
   * shared instance is used.
   */
  protected TypeRefBinder getDatatypeBinder() {
    return DEFAULT_TYPE_BINDER;
  }

  /**
   * This method converts a {@link ExternalTypedValue} into a
   * {@link TypedValue}. The {@link ExternalTypedValue#getValue()} value
   * contains the {@link ExternalTypedValue}'s value in raw XML. As such we'll
   * need a way to convert an XML node into an accepted data structure.
   */
  private TypedValue toTypedValue(ExternalTypedValue< ? > eTypedValue, Datatype datatype, DatatypeImportBinding datatypeBinding) {
    Object value = eTypedValue.getValue();
    // An absent XML value yields a TypedValue that carries only the target datatype id.
    if (value == null) {
      return new TypedValue(datatype.getId());
    }

    // The XML value may be held either as a DOM Element or as a JDOM Element.
    // The ExternalTypedValue's model class tells which one is used.
    Class< ? > modelClass = eTypedValue.getModelClass();
    if (Element.class.isAssignableFrom(modelClass)) {
      // @formatter:off
      return TypedValueConverter.toTypedValue(
          (Element) value,
          datatype,
          datatypeBinding);
      // @formatter:on
    } else if (org.jdom.Element.class.isAssignableFrom(modelClass)) {
      // @formatter:off
      try {
        return TypedValueConverter.toTypedValue(
            (org.jdom.Element) value,
            datatype,
            datatypeBinding);
      } catch (Exception e) {
        // The failing JDOM node is serialized into the message, so the target datatype and the XML
        // appear together.
        throw new RuntimeException("An error occurred while trying to convert the TypedValue value from XML." +
      		" Target datatype: " + datatype +
      		" XML node: " + XmlJdomUtils.serializeToString((org.jdom.Element) value, XmlFormat.PRETTY), e);
      }
      // @formatter:on
    } else {
      // Any model class other than a DOM or JDOM Element is rejected.
      throw new IllegalStateException("Illegal model class for " + ExternalTypedValue.class.getSimpleName() + ": " + modelClass.getName());
    }
  }

}
