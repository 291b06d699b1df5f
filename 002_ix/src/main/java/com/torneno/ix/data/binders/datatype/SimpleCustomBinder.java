/*
 * Base for custom binders that translate the references held in an object of type O between local
 * ids and portable UUIDs, in either direction. Subclasses write one direction-neutral bindRefs
 * against the abstract BindingMap. The two CustomBinder entry points wrap the export or import
 * map, together with the caller's diagnostics list, in the matching wrapper and delegate to it.
 * Each wrapper resolves a datatype id to an ix Type, converts between collab and content id forms,
 * and looks up that type's binding. Static helpers record references for extraction and skip null,
 * blank or unsupported ids.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.content.util.CollabContentIdConverter;
import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.UnsupportedTypeException;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.type.Datatype;
import com.google.common.base.Optional;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

abstract class SimpleCustomBinder<O> implements CustomBinder<O> {

  private static final Logger LOG = Logger.getLogger(SimpleCustomBinder.class);

  /**
   * Removes local references and replaces them with UUIDs for export OR
   * removes UUIDs and replaces them with local references for import based on
   * the {@link BindingMap}
   * 
   * @param o
   *          the object holding the references to bind
   * @param md
   *          details about the portable object being bound
   * @param bm
   *          the binding map with which to bind the references
   * @param sc
   *          the service context
   */
  public abstract void bindRefs(O o, ReferenceContext md, BindingMap bm, ServiceContext sc) throws UnresolvedException;

  @Override
  final public void bindLocalIdsToUuids(O o, ReferenceContext md, ExportBindingMap ebm, ServiceContext sc, List<Diagnostic> d) throws UnresolvedException {
    // Both entry points are final, so subclasses only implement bindRefs. The list d is handed to
    // the wrapper itself, so warnings added while binding end up in the caller's list.
    bindRefs(o, md, new ExportBindingMapWrapper(ebm, d), sc);
  }

  @Override
  final public void bindUuidsToLocalIds(O o, ReferenceContext md, ImportBindingMap ibm, ServiceContext sc, List<Diagnostic> d) throws UnresolvedException {
    bindRefs(o, md, new ImportBindingMapWrapper(ibm, d), sc);
  }

  /*
   * When the operation is already known, this picks the matching bind method
   * based on the operation instead of wrapping the binding map again. It is useful
   * when a custom binder is used against a Portable Object outside of the
   * normal binding framework.
   */
  public final void bindByOperation(O o, ReferenceContext md, BindingMap bm, ServiceContext sc) throws UnresolvedException {
    // Only EXPORT and IMPORT dispatch; any other operation falls to the empty default and binds
    // nothing. Each wrapper's constructor fixes its operation, so the getter called here is the
    // one that wrapper overrides.
    switch (bm.getOperation()) {
      case EXPORT:
        bindLocalIdsToUuids(o, md, bm.getExportBindingMap(), sc, bm.getDiagnostics());
        break;
      case IMPORT:
        bindUuidsToLocalIds(o, md, bm.getImportBindingMap(), sc, bm.getDiagnostics());
        break;
      default:
    }
  }

  /**
   * Abstract implementation of a binding map
   */
  abstract static class BindingMap {

    private final Operation operation;
    private final List<Diagnostic> diagnostics;

    public BindingMap(Operation operation, List<Diagnostic> diagnostics) {
      this.operation = operation;
      this.diagnostics = diagnostics;
    }

    public List<Diagnostic> getDiagnostics() {
      return diagnostics;
    }

    public Operation getOperation() {
      return operation;
    }

    /**
     * Implementations return the translated id, or null when the input id is null or a blank
     * string.
     */
    public abstract Object bindRef(Object id, Datatype datatype, ReferenceContext md, ServiceContext sc) throws UnresolvedException;

    public abstract <O> void bindRefs(O objectToBind, ReferenceContext md, CustomBinder<O> customBinder,
        ServiceContext sc) throws UnresolvedException;

    /**
     * These defaults go through the base map getters, which throw unless overridden, so each one
     * only works on the wrapper for its own direction.
     */
    Binding<QName, Long> getDatatypeImportBinding() {
      return getImportBindingMap().get(Type.DATATYPE);
    }

    Binding<Long, QName> getDatatypeExportBinding() {
      return getExportBindingMap().get(Type.DATATYPE);
    }

    /**
     * Each wrapper overrides only the getter for its own direction, so asking an export wrapper
     * for the import map, or the reverse, throws UnsupportedOperationException.
     */
    ImportBindingMap getImportBindingMap() {
      throw new UnsupportedOperationException("Cannot create " + ImportBindingMap.class);
    }

    ExportBindingMap getExportBindingMap() {
      throw new UnsupportedOperationException("Cannot create " + ExportBindingMap.class);
    }
  }

  /**
   * Wraps an {@link ImportBindingMap} to make it easier to bind {@link Object}
   * instances to {@link Type#getUuidClass()}
   */
  static class ImportBindingMapWrapper extends BindingMap {
    private ImportBindingMap ibm;

    public ImportBindingMapWrapper(ImportBindingMap ibm, List<Diagnostic> diagnostics) {
      super(Operation.IMPORT, diagnostics);
      this.ibm = ibm;
    }

    @Override
    public Object bindRef(Object globalId, Datatype datatype, ReferenceContext md, ServiceContext sc) throws UnresolvedException {
      // Blank strings count as absent, so "  " yields null rather than a failed lookup.
      if (isNullOrEmpty(globalId)) {
        return null;
      }

      // The cast is unchecked; unlike the export side, an UnsupportedTypeException from the
      // resolver is not caught here and leaves this method.
      @SuppressWarnings("unchecked")
      Type<?, ?, Object> ixType = (Type<?, ?, Object>) TypeIxTypeResolver.getIxType(datatype.getId());
      Class<?> expectedUuidClass = ixType.getUuidClass();
      // A mismatch is logged, but the only coercion is to String through toString, for example a
      // Long 42 becomes "42". Any other mismatched value is passed to the binding unchanged.
      if (!(expectedUuidClass.isAssignableFrom(globalId.getClass()))) {
        LOG.error("UUID (" + globalId + ") for \"" + datatype + "\" is not of the right " + "type. Expected: " + expectedUuidClass.getName()
            + "; Actual: " + globalId.getClass().getName() + ". Trying to coerce value...");
        if (expectedUuidClass == String.class) {
          globalId = globalId.toString();
        }
      }

      // A UUID that cannot be resolved raises UnresolvedException from the binding. The local id
      // is converted to collab form only after binding, the reverse of the export order.
      Object localId = ibm.get(ixType).bindReference(globalId, md);

      return CollabContentIdConverter.toCollab(datatype.getId(), localId);
    }

    @Override
    public <O> void bindRefs(O objectToBind, ReferenceContext md, CustomBinder<O> customBinder,
        ServiceContext sc) throws UnresolvedException {
      // This delegates to another binder with the raw map and the same diagnostics list, so nested
      // binding shares one list of warnings.
      customBinder.bindUuidsToLocalIds(objectToBind, md, ibm, sc, getDiagnostics());
    }

    @Override
    Binding<QName, Long> getDatatypeImportBinding() {
      return ibm.get(Type.DATATYPE);
    }

    @Override
    ImportBindingMap getImportBindingMap() {
      return ibm;
    }

  }

  /**
   * Wraps an {@link ExportBindingMap} to make it easier to bind {@link Object}
   * instances to {@link Type#getUuidClass()}
   */
  static class ExportBindingMapWrapper extends BindingMap {

    private ExportBindingMap ebm;

    public ExportBindingMapWrapper(ExportBindingMap ebm, List<Diagnostic> diagnostics) {
      super(Operation.EXPORT, diagnostics);
      this.ebm = ebm;
    }

    @Override
    public Object bindRef(Object localId, Datatype datatype, ReferenceContext md, ServiceContext sc) throws UnresolvedException {
      if (isNullOrEmpty(localId)) {
        return null;
      }

      Type<?, Object, ?> ixType;
      try {
        // An unsupported datatype is not an error on export: the reference is dropped and a WARN
        // diagnostic names the datatype and the id.
        ixType = (Type<?, Object, ?>) TypeIxTypeResolver.getIxType(datatype.getId());
      } catch (UnsupportedTypeException e) {
        // Unsupported type: the reference is cleared and a warning diagnostic is recorded
        ValidationItem vi = new ValidationItem(ValidationCode.IX_REF_CLEARED_ON_EXPORT_UNSUPPORTED_TYPE, 
                                               new Object[] {datatype.getName(), localId + "" });
        getDiagnostics().add(new Diagnostic(Diagnostic.Level.WARN, vi));
        return null;
      }

      // The collab id is converted to content form before lookup, because the export binding is
      // keyed by content ids.
      localId = CollabContentIdConverter.toContent(datatype.getId(), localId);
      return ebm.get(ixType).bindReference(localId, md);

    }

    @Override
    public <O> void bindRefs(O objectToBind, ReferenceContext md, CustomBinder<O> customBinder,
        ServiceContext sc) throws UnresolvedException {
      customBinder.bindLocalIdsToUuids(objectToBind, md, ebm, sc, getDiagnostics());
    }

    @Override
    Binding<Long, QName> getDatatypeExportBinding() {
      return ebm.get(Type.DATATYPE);
    }

    @Override
    ExportBindingMap getExportBindingMap() {
      return ebm;
    }
  }

  /**
   * Records a reference from md to a local id. Unsupported datatypes are skipped without any
   * diagnostic, unlike export binding, which records a warning.
   */
  static void extractRefId(Object localId, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx) {
    if (isNullOrEmpty(localId)) {
      return;
    }

    Optional<Type<?, ?, ?>> ixType = getIxType(datatype.getId());
    if (!ixType.isPresent()) {
      return;
    }
    // Convert ID to the type associated to the UUID.
    localId = CollabContentIdConverter.toContent(datatype.getId(), localId);
    // The raw Type cast lets the builder take a wildcard type; the id was converted first so it
    // matches what export binding would look up.
    ctx.add(ObjectReference.builder(md, (Type) ixType.get()).buildWithToId(localId));
  }

  /**
   * The UUID is recorded as given, with no collab or content conversion, because UUIDs are already
   * in portable form.
   */
  static void extractRefUuid(Object globalId, Datatype datatype, ReferenceContext md, ExtractReferencesContext ctx) {
    if (isNullOrEmpty(globalId)) {
      return;
    }

    Optional<Type<?, ?, ?>> ixType = getIxType(datatype.getId());
    if (ixType.isPresent()) {
      ctx.add(ObjectReference.builder(md, (Type) ixType.get()).buildWithToUuid(globalId));
    }
  }

  private static boolean isNullOrEmpty(Object identifier) {
    // Only Strings can be blank: a whitespace-only String counts as empty, while any other object
    // counts as empty only when it is null.
    return identifier == null || (identifier instanceof String && StringUtils.isBlank((String) identifier));
  }

  /**
   * Turns the resolver's exception into absent, so the extract helpers can skip unsupported
   * datatypes without try blocks.
   */
  private static Optional<Type<?, ?, ?>> getIxType(Long dtId) {
    try {
      return Optional.<Type<?, ?, ?>> of(TypeIxTypeResolver.getIxType(dtId));
    } catch (UnsupportedTypeException e) {
      return Optional.absent();
    }

  }
}
