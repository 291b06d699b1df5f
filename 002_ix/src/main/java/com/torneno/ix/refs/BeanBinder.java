/*
 * Walks an object graph with ForeignKeyTraverser and plugs in one of three processors: export
 * rewrites local IDs as UUIDs, import rewrites UUIDs as local IDs, and extraction collects
 * ObjectReferences without changing the object. For each plain foreign key, the processor reads
 * one side from ForeignKeyProperties. It resolves that value through the binding for the key's
 * Type, using a ReferenceContext built from the base context, the key's nullable/requiredByIxSpec
 * options and the current breadcrumbs. For complex keys, the work goes to a CustomBinder created
 * fresh for that call. IDs of elements annotated with ForeignKeyCollabType are converted to
 * content form before binding on export and extraction, and back to collab form after binding on
 * import.
 */
package com.torneno.ix.refs;

import static com.torneno.ix.binding.ReferenceContext.refCtxBuilder;

import com.torneno.content.util.CollabContentIdConverter;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BindingOptions;
import com.torneno.ix.binding.Breadcrumbs;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.ForeignKeyTraverser.ForeignKeyProcessor;
import com.torneno.ix.refs.ForeignKeyTraverser.ForeignKeyProperties;
import com.torneno.services.ServiceContext;
import com.google.common.base.Throwables;

import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BeanBinder {
	/**
	 * Fills each foreign key's UUID from its local ID, resolving through the export bindings;
	 * nested complex keys are handed to their custom binders with the same bindings, service
	 * context and diagnostics list.
	 */
	public static void bindLocalIdsToUuids(Object o, ReferenceContext baseCtx, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> d) throws UnresolvedException {
		ForeignKeyProcessor p = new ForeignKeyExportProcessor(baseCtx, bindings, sc, d);
		ForeignKeyTraverser t = new ForeignKeyTraverser(p, d);
		t.traverseAndProcess(o, baseCtx.getBreadcrumbs());
	}

	public static void bindUuidsToLocalIds(Object o, ReferenceContext baseCtx, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> d) throws UnresolvedException {
		ForeignKeyProcessor p = new ForeignKeyImportProcessor(baseCtx, bindings, sc, d);
		ForeignKeyTraverser t = new ForeignKeyTraverser(p, d);
		t.traverseAndProcess(o, baseCtx.getBreadcrumbs());
	}

	/**
	 * Unlike the two bind methods, this declares no checked exception, so an UnresolvedException
	 * from the traversal is rethrown unchecked by Guava's Throwables.propagate.
	 */
	public static void extractReferences(Object o, ReferenceContext baseCtx, ExtractReferencesContext referencesCtx) {
		ForeignKeyProcessor p = new ForeignKeyReferencesProcessor(baseCtx, referencesCtx);
		ForeignKeyTraverser t = new ForeignKeyTraverser(p, referencesCtx.getDiagnostics());
		try {
			t.traverseAndProcess(o, baseCtx.getBreadcrumbs());
		} catch (UnresolvedException e) {
			Throwables.propagate(e);
		}
	}

	private static class ForeignKeyExportProcessor implements ForeignKeyProcessor {
		private final ReferenceContext baseCtx;
		private final ExportBindingMap bindings;
		private final ServiceContext sc;
		private final List<Diagnostic> diagnostics;

		public ForeignKeyExportProcessor(ReferenceContext baseCtx, ExportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics){
			this.baseCtx = baseCtx;
			this.bindings = bindings;
			this.sc = sc;
			this.diagnostics = diagnostics;
		}

		/**
		 * The custom binder receives a context whose options come from the ComplexForeignKey
		 * annotation, not the base context's options, so each complex key can set its own nullable
		 * and requiredByIxSpec.
		 */
		@Override
		public void process(Object o, ComplexForeignKey fk, AnnotatedElement srcElement, Object parentObject, PropertyDescriptor parentObjectProperty, Breadcrumbs b) throws UnresolvedException {
			CustomBinder<Object> binder = newCustomBinder(o, srcElement, parentObject, parentObjectProperty);
			BindingOptions opts = getBindingOptions(fk);
			ReferenceContext ctx = refCtxBuilder(baseCtx).opts(opts).breadcrumbs(b).build();
			binder.bindLocalIdsToUuids(o, ctx, bindings, sc, diagnostics);
		}

		@Override
		public void process(Object o, ForeignKeyProperties fkp, Breadcrumbs b) throws UnresolvedException {
			Object localId = fkp.getLocalId();
			Object uuid = null;

			// A null or blank local ID short-circuits to a null UUID without consulting the
			// bindings, so an empty key exports as null rather than failing to resolve.
			if (isNullOrEmpty(localId)) {
				uuid = null;
			} else {
				// The collab conversion must happen before the type check and lookup, because the
				// bindings are keyed by content IDs.
				localId = collabIdToContent(fkp, localId);

				final ForeignKey metadata = fkp.getMetadata();
				Type<Haul<Object, Object>, Object, Object> type = fkp.getType();
				// The result is discarded; cast throws ClassCastException when the ID is not of
				// the type's ID class, failing before the binding lookup with a wrong-typed key.
				type.getIdClass().cast(localId); // this is a check
				BindingOptions opts = getBindingOptions(metadata);
				ReferenceContext ctx = refCtxBuilder(baseCtx).opts(opts).breadcrumbs(b).build();

				uuid = bindings.get(type).bindReference(localId, ctx);
			}

			// The UUID is written even when null, which clears any previous value on the bean.
			fkp.setUuid(uuid);
		}
	}

	private static class ForeignKeyImportProcessor implements ForeignKeyProcessor {
		private final ReferenceContext baseCtx;
		private final ImportBindingMap bindings;
		private final ServiceContext sc;
		private final List<Diagnostic> diagnostics;

		public ForeignKeyImportProcessor(ReferenceContext baseCtx, ImportBindingMap bindings, ServiceContext sc, List<Diagnostic> diagnostics){
			this.baseCtx = baseCtx;
			this.bindings = bindings;
			this.sc = sc;
			this.diagnostics = diagnostics;
		}

		@Override
		public void process(Object o, ComplexForeignKey fk, AnnotatedElement srcElement, Object parentObject, PropertyDescriptor parentObjectProperty, Breadcrumbs b) throws UnresolvedException {
			CustomBinder<Object> binder = newCustomBinder(o, srcElement, parentObject, parentObjectProperty);
			BindingOptions opts = getBindingOptions(fk);
			ReferenceContext ctx = refCtxBuilder(baseCtx).opts(opts).breadcrumbs(b).build();
			binder.bindUuidsToLocalIds(o, ctx, bindings, sc, diagnostics);
		}

		/**
		 * Mirror of the export key processor: resolves the UUID first and only then converts the
		 * result back to collab form, the reverse of the export order.
		 */
		@Override
		public void process(Object o, ForeignKeyProperties fkp, Breadcrumbs b) throws UnresolvedException {
			Object uuid = fkp.getUuid();
			Object localId = null;
			// As on export, a null or blank UUID yields a null local ID and skips the bindings
			// entirely.
			if (isNullOrEmpty(uuid)) {
				localId = null;
			} else {
				final ForeignKey metadata = fkp.getMetadata();
				Type<Haul<Object, Object>, Object, Object> type = fkp.getType();
				BindingOptions opts = getBindingOptions(metadata);
				ReferenceContext ctx = refCtxBuilder(baseCtx).opts(opts).breadcrumbs(b).build();
				localId = bindings.get(type).bindReference(uuid, ctx);
				localId = contentIdToCollab(fkp, localId);
			}
			fkp.setLocalId(localId);
		}
	}

	private static class ForeignKeyReferencesProcessor implements ForeignKeyProcessor {
		private final ReferenceContext baseCtx;
		private final ExtractReferencesContext processorCtx;

		public ForeignKeyReferencesProcessor(ReferenceContext baseCtx, ExtractReferencesContext processorCtx) {
			this.baseCtx = baseCtx;
			this.processorCtx = processorCtx;
		}

		@Override
		public void process(Object o, ComplexForeignKey fk, AnnotatedElement srcElement, Object parentObject, PropertyDescriptor parentObjectProperty, Breadcrumbs b) throws UnresolvedException {
			CustomBinder<Object> binder = newCustomBinder(o, srcElement, parentObject, parentObjectProperty);
			BindingOptions opts = getBindingOptions(fk);
			ReferenceContext ctx = refCtxBuilder(baseCtx).opts(opts).breadcrumbs(b).build();
			binder.extractReferences(o, ctx, processorCtx);
		}

		/**
		 * Records a reference only for non-empty local IDs; empty keys add nothing to the
		 * extraction context, unlike export, which writes a null.
		 */
		@Override
		public void process(Object o, ForeignKeyProperties fkp, Breadcrumbs b) throws UnresolvedException {
			Object localId = fkp.getLocalId();
			if (isNullOrEmpty(localId)) {
				return;
			}

			localId = collabIdToContent(fkp, localId);
			final ForeignKey metadata = fkp.getMetadata();
			Type<Haul<Object, Object>, Object, Object> type = fkp.getType();
			type.getIdClass().cast(localId); // this is a check
			BindingOptions opts = getBindingOptions(metadata);
			ReferenceContext ctx = refCtxBuilder(baseCtx).opts(opts).breadcrumbs(b).build();
			// The reference carries the converted content ID as its target, so extracted
			// references match the IDs the export path binds.
			ObjectReference reference = ObjectReference.builder(ctx, type).buildWithToId(localId);
			processorCtx.add(reference);
		}
	}

	/**
	 * Reads the binder class from ForeignKeyCustomBinder on the source element and instantiates it
	 * reflectively through its no-arg constructor, so every call gets a new, unshared binder.
	 */
	private static CustomBinder<Object> newCustomBinder(Object o, AnnotatedElement srcElement, Object parentObject, PropertyDescriptor parentObjectProperty){
		Class<? extends CustomBinder> binderClass = srcElement.getAnnotation(ForeignKeyCustomBinder.class).binder();
		try {
			CustomBinder<Object> binder = binderClass.newInstance();
			// A WriteBackCustomBinder needs the owning bean and property so it can replace the
			// value itself; the parent property wraps that bean's getter and setter.
			if (binder instanceof WriteBackCustomBinder) {
				if (parentObject == null) {
					throw new IllegalArgumentException("WriteBackCustomBinder cannot be used with a null parent property in " + srcElement);
				} else {
					ObjectProperty<Object> parentProperty = new GetterSetterProperty<Object>(parentObject, parentObjectProperty);
					((WriteBackCustomBinder) binder).setParentProperty(parentProperty);
				}
			}
			return binder;

		} catch (Exception e) {
			throw new IllegalStateException("Could not instantiate the custom class binder \"" + binderClass + "\" for binding the object: " + o, e);
		}
	}

	private static Object collabIdToContent(ForeignKeyProperties fkp, Object localId) {
		ForeignKeyCollabType collabType = fkp.getSrcElement().getAnnotation(ForeignKeyCollabType.class);
		if (collabType != null) {
			// The annotation value is widened to a Long and passed as the collab type ID to the
			// converter; elements without the annotation keep their ID unchanged.
			Long dtId = (long) collabType.value();
			localId = CollabContentIdConverter.toContent(dtId, localId);
		}
		return localId;
	}

	private static Object contentIdToCollab(ForeignKeyProperties fkp, Object localId) {
		ForeignKeyCollabType collabType = fkp.getSrcElement().getAnnotation(ForeignKeyCollabType.class);
		if (collabType != null) {
			Long dtId = (long) collabType.value();
			localId = CollabContentIdConverter.toCollab(dtId, localId);
		}
		return localId;
	}

	/**
	 * Both overloads copy the same two flags, so a ForeignKey and a ComplexForeignKey with equal
	 * nullable and requiredByIxSpec give equal options.
	 */
	private static BindingOptions getBindingOptions(ForeignKey fk) {
		return BindingOptions.getInstance(fk.nullable(), fk.requiredByIxSpec());
	}

	private static BindingOptions getBindingOptions(ComplexForeignKey fk) {
		return BindingOptions.getInstance(fk.nullable(), fk.requiredByIxSpec());
	}

	/**
	 * Only Strings can be blank: " " counts as empty, but a Long 0 or the String "0" does not, and
	 * those are bound normally.
	 */
	private static boolean isNullOrEmpty(Object o) {
		return o == null || o instanceof String && StringUtils.isBlank((String)o);
	}
}
