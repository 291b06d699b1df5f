/*
 * Rewrites foreign-key values inside an object in place: local ids become UUIDs on export, and
 * UUIDs become local ids on import. Each entry point builds a processor holding the binding map,
 * service context and diagnostics list, then hands it to ForeignKeyTraverser, which calls back one
 * of the two process methods for each key it finds. Plain keys are resolved through the binding
 * map entry for the key's Type. Elements marked with a custom binder annotation are delegated to a
 * new instance of the named CustomBinder class. An unresolved reference either aborts with
 * UnresolvedReferenceException or becomes null, depending on the key's requiredByIxSpec flag.
 */
package com.torneno.ix.refs;

import com.torneno.content.util.CollabContentIdConverter;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.services.ServiceContext;

import java.lang.reflect.AnnotatedElement;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Binds and unbinds object references by simply replacing all foreign keys with
 * object UUIDs.  Requires {@link ForeignKey} or {@link ComplexForeignKey} annotations
 * found for the given object.
 * The given object is merely traversed and not returned.
 * </p>
 *
 * @see ForeignKeyTraverser
 */
public class BeanBinder {
  /**
   * The same diagnostics list goes to both the traverser and the processor, so entries from both
   * collect in one place. Nothing is returned, and o itself is modified.
   */
  public static void bindLocalIdsToUuids(Object o, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> d) throws UnresolvedException {
    ForeignKeyTraverser.ForeignKeyProcessor p = new ForeignKeyExportProcessor(bindings, sc, d);
    ForeignKeyTraverser t = new ForeignKeyTraverser(d);
    t.traverseAndProcess(o, p);
  }

  /**
   * This mirrors the export entry point, but uses the import map and processor to turn UUIDs back
   * into local ids.
   */
  public static void bindUuidsToLocalIds(Object o, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> d) throws UnresolvedException  {
    ForeignKeyTraverser.ForeignKeyProcessor p = new ForeignKeyImportProcessor(bindings, sc, d);
    ForeignKeyTraverser t = new ForeignKeyTraverser(d);
    t.traverseAndProcess(o, p);
  }

  /**
   * Uses the given binding map to replace local ids with UUIDs.
   */
  private static class ForeignKeyExportProcessor implements ForeignKeyTraverser.ForeignKeyProcessor {
    private final ExportBindingMap bindings;
    private final ServiceContext sc;
    private final List<Diagnostic> diagnostics;

    public ForeignKeyExportProcessor(ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) {
      this.bindings = bindings;
      this.sc = sc;
      this.diagnostics = diagnostics;
    }

    @Override
    public void process(Object o, ComplexForeignKey fk, AnnotatedElement srcElement)
        throws UnresolvedException {
      // The source element must carry ForeignKeyCustomBinder, otherwise cb is null here.
      // BindingOptions takes the complex key's flags and throws if both are false.
      ForeignKeyCustomBinder cb = srcElement.getAnnotation(ForeignKeyCustomBinder.class);
      CustomBinder<Object> binder = BeanBinder.newCustomBinderSafe(o, cb.binder());
      binder.bindLocalIdsToUuids(o, bindings, new BindingOptions(fk), sc, diagnostics);
    }

    @Override
    public void process(Object o, ForeignKeyTraverser.ForeignKeyProperties fkp) throws UnresolvedException {
      Object localId = fkp.getLocalId();
      Object uuid;
      // Null and blank strings, including whitespace-only ones, count as no reference: the UUID
      // becomes null and the binding map is never consulted.
      if (localId==null
          || (localId instanceof String && StringUtils.isBlank((String)localId))) {
        uuid = null;
      } else {
        // if foreign key is collab id, convert to content
        ForeignKeyCollabType fkct = fkp.getSrcElement().getAnnotation(ForeignKeyCollabType.class);
        // Collab ids are converted to content ids before the id-class cast and the lookup, so the
        // binding map only ever sees content ids.
        if (fkct!=null) {
          Long dtId = Long.valueOf(fkct.value());
          localId = CollabContentIdConverter.toContent(dtId, localId);
        }
        
        // get the ForeignKey annotation
        ForeignKey metadata = fkp.getMetadata();

        // get the Type instance
        @SuppressWarnings("unchecked")
        Type<Haul<Object, Object>, Object, Object> type = fkp.getType();

        // fails if localId is not an instance of the Type's id class
        type.getIdClass().cast(localId);

        // perform the binding
        try {
          // Nullable keys go through bind, and the others through bindNotNull. Either call may
          // throw UnresolvedException, which is handled below.
          if (metadata.nullable()) {
            uuid = bindings.get(type).bind(localId);
          } else {
            uuid = bindings.get(type).bindNotNull(localId);
          }
        } catch (UnresolvedException e) {
          // A required reference aborts the whole traversal and reports where it failed as
          // SimpleClassName.property. An optional one quietly becomes a null UUID.
          if (metadata.requiredByIxSpec()) {
            throw new UnresolvedReferenceException(type, e.getSourceId(), o.getClass().getSimpleName()+"."+fkp.getName());
          } else {
            uuid = null;
          }
        }
      }
      // The result is written back even when it is null, which clears the foreign-key property.
      fkp.setUuid(uuid);
    }
  }

  private static class ForeignKeyImportProcessor implements ForeignKeyTraverser.ForeignKeyProcessor {
    private final ImportBindingMap bindings;
    private final ServiceContext sc;
    private final List<Diagnostic> diagnostics;

    public ForeignKeyImportProcessor(ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics) {
      this.bindings = bindings;
      this.sc = sc;
      this.diagnostics = diagnostics;
    }

    @Override
    public void process(Object o, ComplexForeignKey fk, AnnotatedElement srcElement) throws UnresolvedException {
      ForeignKeyCustomBinder cb = srcElement.getAnnotation(ForeignKeyCustomBinder.class);
      CustomBinder<Object> binder = BeanBinder.newCustomBinderSafe(o, cb.binder());
      binder.bindUuidsToLocalIds(o, bindings, new BindingOptions(fk), sc, diagnostics);
    }

    @Override
    public void process(Object o, ForeignKeyTraverser.ForeignKeyProperties fkp) throws UnresolvedException {
      Object uuid = fkp.getUuid();
      Object localId;
      // This uses the same emptiness test as export: a null or blank UUID yields a null local id
      // without a lookup.
      if (uuid==null
          || (uuid instanceof String && StringUtils.isBlank((String)uuid))) {
        localId = null;
      } else {
        // get the ForeignKey annotation
        ForeignKey metadata = fkp.getMetadata();

        // get the Type instance
        @SuppressWarnings("unchecked")
        Type<Haul<Object, Object>, Object, Object> type = fkp.getType();

        // perform the binding
        try {
          // The nullable flag chooses bind or bindNotNull, as on export. An UnresolvedException is
          // then either rethrown as UnresolvedReferenceException or turned into null.
          if (metadata.nullable()) {
            localId = bindings.get(type).bind(uuid);
          } else {
            localId = bindings.get(type).bindNotNull(uuid);
          }
        } catch (UnresolvedException e) {
          if (metadata.requiredByIxSpec()) {
            throw new UnresolvedReferenceException(type, e.getSourceId(), o.getClass().getSimpleName()+"."+fkp.getName());
          } else {
            localId = null;
          }
        }

        // if foreign key is content, convert to collab id
        ForeignKeyCollabType fkct = fkp.getSrcElement().getAnnotation(ForeignKeyCollabType.class);
        // Content-to-collab conversion runs after binding, the reverse of the export order. It
        // also runs when an optional unresolved reference has left localId null.
        if (fkct!=null) {
          Long dtId = Long.valueOf(fkct.value());
          localId = CollabContentIdConverter.toCollab(dtId, localId);
        }        
      }

      // The local id is written back even when it is null, which clears the property.
      fkp.setLocalId(localId);
    }
  }

  /**
   * Builds the binder reflectively through its no-argument constructor. Any failure, such as a
   * missing or inaccessible constructor or an abstract class, is rethrown unchecked with the
   * binder class and the object named.
   */
  private static CustomBinder<Object> newCustomBinderSafe(Object o, Class<? extends CustomBinder> cb) {
    try {
      return cb.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Could not instantiate the custom class binder \"" + cb + "\" for binding the object: " + o, e);
    }
  }
}
