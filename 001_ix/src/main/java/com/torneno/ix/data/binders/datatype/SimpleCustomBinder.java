package com.torneno.ix.data.binders.datatype;

import com.torneno.content.util.CollabContentIdConverter;
import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.UnsupportedTypeException;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.type.Datatype;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is intended to simplify the development of both import and export
 * binders by unifying them into a single class.
 * <p>
 *
 * Create an subclass that implements {@link #bind(Object, BindingMap, ServiceContext)}, and
 * you're ready to
 * go.
 *
 * @param < O > The type to be bound.
 */
abstract class SimpleCustomBinder< O > implements CustomBinder< O > {

  private static final Logger LOG = Logger.getLogger(SimpleCustomBinder.class);

  /**
   * Binds the {@code objectToBind}. A binding map is passed to quickly resolve
   * local id's and uuids.
   *
   * @param objectToBind The instance to bind
   * @param bindingMap The resolved bindings for the ids/uuids
   * @throws UnresolvedException
   */
  public abstract void bind(O objectToBind, BindingMap bindingMap, ServiceContext sc) throws UnresolvedException;


  @Override
  public final void bindLocalIdsToUuids(O o, ExportBindingMap ebm, BindingOptions opts, ServiceContext sc, List< Diagnostic > d) throws UnresolvedException                {
    bind(o, new ExportBindingMapWrapper(ebm, opts, d), sc);
  }

  @Override
  public final void bindUuidsToLocalIds(O o, ImportBindingMap ibm, BindingOptions opts, ServiceContext sc, List< Diagnostic > d) throws UnresolvedException                {
    bind(o, new ImportBindingMapWrapper(ibm, opts, d), sc);
  }



  /**
   * This class encapsulates the binding of local ids to uuids, and vice versa.
   * Use the appropriate accessor methods to get datatype bindings.
   *
   */
  static abstract class BindingMap {
    private final Operation operation;
    private final List< Diagnostic > diagnostics;
    private final BindingOptions bindingOptions;

    public BindingMap(Operation operation, BindingOptions opts, List< Diagnostic > diagnostics) {
      this.operation = operation;
      this.diagnostics = diagnostics;
      this.bindingOptions = opts;
    }

    public List< Diagnostic > getDiagnostics() {
      return diagnostics;
    }

    public Operation getOperation() {
      return operation;
    }

    public BindingOptions getBindingOptions() {
      return bindingOptions;
    }

    /**
     * @param value the object to be bound
     * @param type The type of the value
     *
     * @return The bound value
     * @throws UnresolvedException if any ids or uuids could not be located
     */
    public abstract Object bind(Object value, Datatype type, ServiceContext sc) throws UnresolvedException;

    /**
     * Binds {@code objectToBind} with the given custom binder, using the wrapped binding map.
     *
     * @param objectToBind The instance to bind
     * @param customBinder The implementation which understands how objects of type < O > should be bound.
     * @throws UnresolvedException if any ids or uuids could not be located
     */
    public abstract < O > void bind(O objectToBind, CustomBinder< O > customBinder, ServiceContext sc) throws UnresolvedException;

    Binding< QName, Long > getDatatypeImportBinding() {
      return getImportBindingMap().get(Type.DATATYPE);
    }

    Binding< Long, QName > getDatatypeExportBinding() {
      return getExportBindingMap().get(Type.DATATYPE);
    }

    ImportBindingMap getImportBindingMap() {
      throw new UnsupportedOperationException("Cannot create " + ImportBindingMap.class);
    }

    ExportBindingMap getExportBindingMap() {
      throw new UnsupportedOperationException("Cannot create " + ExportBindingMap.class);
    }
  }



  /**
   * This class is used to quickly resolve bindings for import operations
   *
   */
  static class ImportBindingMapWrapper extends BindingMap {

    private ImportBindingMap ibm;

    public ImportBindingMapWrapper(ImportBindingMap ibm, BindingOptions opts, List< Diagnostic > diagnostics) {
      super(Operation.IMPORT, opts, diagnostics);
      this.ibm = ibm;
    }

    @Override
    public Object bind(Object globalId, Datatype datatype, ServiceContext sc) throws UnresolvedException                {
      if (globalId != null && (!(globalId instanceof String) || !StringUtils.isBlank((String) globalId))) {
        @SuppressWarnings("unchecked")
        Type< ?, ?, Object > ixType = (Type< ?, ?, Object >) TypeIxTypeResolver.getIxType(datatype.getId());
        @SuppressWarnings("unchecked")
        Class< Object > expectedUuidClass = (Class< Object >) ixType.getUuidClass();


        if (!expectedUuidClass.isAssignableFrom(globalId.getClass())) {
          LOG.error("UUID (" + globalId + ") for \"" + datatype + "\" is not of the right " + "type. Expected: " + expectedUuidClass.getName() + "; Actual: " + globalId.getClass().getName()
              + ". Trying to coerce value...");
          if (expectedUuidClass.equals(String.class)) {
            globalId = globalId.toString();
          }
        }

        Object localId = ibm.get(ixType).bind(globalId);
        return CollabContentIdConverter.toCollab(datatype.getId(), localId);
      } else {
        return null;
      }
    }


    @Override
    public < O > void bind(O objectToBind, CustomBinder< O > customBinder, ServiceContext sc) throws UnresolvedException {
      customBinder.bindUuidsToLocalIds(objectToBind, ibm, getBindingOptions(), sc, getDiagnostics());
    }


    @Override
    Binding< QName, Long > getDatatypeImportBinding() {
      return ibm.get(Type.DATATYPE);
    }


    @Override
    ImportBindingMap getImportBindingMap() {
      return ibm;
    }
  }


  /**
   * This class is used to quickly resolve bindings for export operations
   *
   */
  static class ExportBindingMapWrapper extends BindingMap {

    private ExportBindingMap ebm;


    public ExportBindingMapWrapper(ExportBindingMap ebm, BindingOptions opts, List< Diagnostic > diagnostics) {
      super(Operation.EXPORT, opts, diagnostics);
      this.ebm = ebm;
    }

    @Override
    public Object bind(Object localId, Datatype datatype          , ServiceContext sc) throws UnresolvedException                {
      if (localId != null && (!(localId instanceof String) || !StringUtils.isBlank((String) localId))) {
        Type< ?, Object, ? > ixType;
        try {
          // get ix type from the datatype.

          @SuppressWarnings("unchecked")
          Type< ?, Object, ? > gtcIxType = (Type< ?, Object, ? >) TypeIxTypeResolver.getIxType(datatype.getId());

          ixType = gtcIxType;

        } catch (UnsupportedTypeException e) {
          ValidationItem vi = new ValidationItem(ValidationCode.IX_REF_CLEARED_ON_EXPORT_UNSUPPORTED_TYPE, new Object[] { datatype.getName(), localId + "" });
          getDiagnostics().add(new Diagnostic(Diagnostic.Level.WARN, vi));
          return null;
        }

        localId = CollabContentIdConverter.toContent(datatype.getId(), localId);
        return ebm.get(ixType).bind(localId);
      } else {
        return null;
      }
    }

    @Override
    public < O > void bind(O objectToBind, CustomBinder< O > customBinder, ServiceContext sc) throws UnresolvedException {
      customBinder.bindLocalIdsToUuids(objectToBind, ebm, getBindingOptions(), sc, getDiagnostics());
    }

    @Override
    Binding< Long, QName > getDatatypeExportBinding() {
      return ebm.get(Type.DATATYPE);
    }

    @Override
    ExportBindingMap getExportBindingMap() {
      return ebm;
    }

  }
}
