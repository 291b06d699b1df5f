/*
 * Binds the references held by typed values for import and export, and collects those references
 * during extraction. Both bindRefs and extractReferences first add the value's name to the
 * reference context when it has one. They then handle the datatype reference under a non-nullable
 * datatype breadcrumb, and pass any non-null value to a value binder chosen by datatype id. On
 * import, a value with the deferred type id and an ExternalTypedValue payload is resolved first:
 * its QName is mapped to a real datatype id, its XML payload is converted to that type, and both
 * results are written back onto the typed value.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.common.xml.XmlFormat;
import com.torneno.common.xml.XmlJdomUtils;
import com.torneno.ix.Operation;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.process.xmlconversion.TypedValueConverter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExternalTypedValue;
import com.google.common.base.Strings;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Generic Binder for TypedValue objects.  Binds the datatype refs
 * and dispatches an inner datatype value binding
 * 
 */
public class TypedValueBinder<T extends TypedValue> extends SimpleCustomBinder<T> {

  /**
   * Marks values whose real datatype is carried as a QName inside an ExternalTypedValue and is
   * only resolved during import.
   */
  public static final Long DEFERRED_TYPED_VALUE_DATATYPE_ID = AppianTypeLong.DEFERRED;
  /**
   * Shared binder returned by getDatatypeBinder, which subclasses can override to supply a
   * different one.
   */
  private static final TypeRefBinder DEFAULT_TYPE_BINDER = new TypeRefBinder();

  @Override
  public void bindRefs(final T tv, ReferenceContext ctx, final SimpleCustomBinder.BindingMap bm, final ServiceContext sc)
      throws UnresolvedException {

    if (tv == null) {
      return;
    }

    // Only named values add a breadcrumb; a null or empty name leaves ctx as passed in.
    String ntvName =  tv instanceof NamedTypedValue ? ((NamedTypedValue)tv).getName() : null;
    if (!Strings.isNullOrEmpty(ntvName)) {
      ctx = ReferenceContext.refCtxBuilder(ctx).addBreadcrumb(ntvName)
          .build();
    }

    // The datatype reference gets its own child context, while the value binding below keeps the
    // plain ctx.
    ReferenceContext datatypeRefCtx =
        ReferenceContext.refCtxBuilder(ctx).nonNullable()
            .addBreadcrumb(BreadcrumbText.typedValueDatatype)
            .build();
    TypeRefBinder datatypeBinder = getDatatypeBinder();
    Long datatypeId = tv.getInstanceType();
    TypeService ts = ServiceLocator.getTypeService(sc);
    Datatype datatype = ts.getType(datatypeId);
    Object datatypeValue = tv.getValue();
    Operation operation = bm.getOperation();
    // Import binds no datatype reference for non-deferred values; only the deferred case with an
    // ExternalTypedValue payload is rewritten.
    if (Operation.IMPORT == operation) {
      if (DEFERRED_TYPED_VALUE_DATATYPE_ID.equals(datatypeId) && datatypeValue instanceof ExternalTypedValue) {
        ExternalTypedValue<?> eTypedValue = (ExternalTypedValue<?>)datatypeValue;
        QName datatypeQName = eTypedValue.getType();
        // The resolved id replaces the deferred one, and the type is looked up again, so the
        // conversion and the value binder below both see the real datatype.
        datatypeId = datatypeBinder.findReference(datatypeQName, datatypeRefCtx, bm.getImportBindingMap(), bm.getDiagnostics(), ts);
        tv.setInstanceType(datatypeId);
        datatype = ts.getType(datatypeId);
        Binding<QName,Long> importBinding = bm.getDatatypeImportBinding();
        DatatypeImportBinding datatypeBinding = new DatatypeImportBinding(ts, importBinding, datatypeRefCtx);
        // Nested datatype QNames in the XML resolve through the same import binding and datatype
        // context.
        datatypeValue = toTypedValue(eTypedValue, datatype, datatypeBinding).getValue();
        tv.setValue(datatypeValue);
      }
    }
    else {
      // Bind the datatype reference for export
      datatypeBinder.bindReference(datatype, datatypeRefCtx, bm.getDatatypeExportBinding(), bm.getDiagnostics(), ts);
    }
    
    
    // Without a value there is nothing left to bind; the datatype reference has already been
    // handled above.
    if (datatypeValue == null) {
      return;
    }
    
    // Bind datatype value
    DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(datatypeId);
    // The returned object replaces the stored value, because a binder may return a different
    // instance.
    Object boundValue = tb.bind(datatypeValue, datatype, ctx, bm, sc);
    tv.setValue(boundValue);
  }

  @Override
  public void extractReferences(T tv, ReferenceContext md, ExtractReferencesContext ctx) {
    
    if (tv == null) {
      return;
    }
    
    String ntvName =  tv instanceof NamedTypedValue ? ((NamedTypedValue)tv).getName() : null;
    if (!Strings.isNullOrEmpty(ntvName)) {
      md = ReferenceContext.refCtxBuilder(md).addBreadcrumb(ntvName).build();
    }

    ReferenceContext datatypeRefMd = ReferenceContext.refCtxBuilder(md).nonNullable().addBreadcrumb(BreadcrumbText.typedValueDatatype).build();
    TypeRefBinder datatypeBinder = getDatatypeBinder();
    Long datatypeId = tv.getInstanceType();
    TypeService ts = ServiceLocator.getTypeService(ctx.getSc());
    Datatype datatype = ts.getType(datatypeId);
    // Extraction records the datatype reference before checking for a null value, so typed values
    // without a value still report their type.
    datatypeBinder.extractReference(datatype, datatypeRefMd, ctx, ts);
    
    Object datatypeValue = tv.getValue();
    if (datatypeValue == null) {
      return;
    }
    
    DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(datatypeId);
    // Value references use md, not the datatype context, which matches the context used by
    // bindRefs.
    tb.extractReferences(datatypeValue, datatype, md, ctx);
  }
  
  protected TypeRefBinder getDatatypeBinder() {
    return DEFAULT_TYPE_BINDER;
  }
  
  /**
   * The payload is converted according to its model class: DOM Element first, then JDOM Element. A
   * null value gives a TypedValue carrying only the target datatype id.
   */
  private TypedValue toTypedValue(ExternalTypedValue<?> eTypedValue, Datatype datatype, DatatypeImportBinding datatypeBinding) {
    Object value = eTypedValue.getValue();
    if (value == null) {
      return new TypedValue(datatype.getId());
    }
    
    Class<?> modelClass = eTypedValue.getModelClass();
    
    if (Element.class.isAssignableFrom(modelClass)) {
      return TypedValueConverter.toTypedValue((Element)value, datatype, datatypeBinding);
    }
    
    if (org.jdom.Element.class.isAssignableFrom(modelClass)) {
      try {
        return TypedValueConverter.toTypedValue((org.jdom.Element)value, datatype, datatypeBinding);
      }
      catch (Exception e) {
        // Only JDOM conversion failures are wrapped; the message carries the target datatype and
        // the pretty-printed XML node.
        throw new RuntimeException("An error occurred while trying to convert the TypedValue value from XML."
            + " Target datatype: " + datatype + " XML node: " 
            + XmlJdomUtils.serializeToString((org.jdom.Element)value, XmlFormat.PRETTY), e);
      }      
    }
    
    // Any other model class cannot be converted.
    throw new IllegalStateException("Illegal model class for " + ExternalTypedValue.class.getSimpleName() + ": " + modelClass.getName());
  }
}
