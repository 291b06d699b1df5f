/*
 * Walks an object graph reflectively and hands each foreign-key annotation it finds to a
 * ForeignKeyProcessor, which does the actual binding or collecting. For each object it first
 * handles the nearest class-level ComplexForeignKey, then either recurses into the elements of an
 * Iterable or array, or scans bean getters and then declared fields up the class hierarchy.
 * Breadcrumbs grow along the recursion so each processor call knows its place in the graph, and a
 * diagnostic is added before each processor call. Objects already visited in the current traversal
 * are skipped by identity, so shared or cyclic references are handled once.
 */
package com.torneno.ix.refs;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.binding.Breadcrumb;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.Breadcrumbs;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.google.common.base.Throwables;

import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * You can decorate fields with the {@link ForeignKey} annotation and
 * this class will traverse and process those fields.
 */
public class ForeignKeyTraverser {
	private static final Logger LOG = Logger.getLogger(ForeignKeyTraverser.class);

	private final ForeignKeyProcessor processor;
	private final List<Diagnostic> diagnostics;
	/**
	 * Visited objects are compared by identity with ==, not equals, so two distinct but equal
	 * objects are both processed; each check is a linear scan of this list.
	 */
	private final List<Object> handledObjects = new ArrayList<>(2048);

	public ForeignKeyTraverser(ForeignKeyProcessor processor, List<Diagnostic> diagnostics){
		this.processor = processor;
		this.diagnostics = diagnostics;
	}

	/**
	 * Clearing first lets one traverser serve several roots, each starting with no visited
	 * objects.
	 */
	public void traverseAndProcess(Object o, Breadcrumbs b) throws UnresolvedException {
		if (handledObjects.size() > 0) {
			handledObjects.clear();
		}
		traverseAndProcessInternal(o, b);
	}

	private void traverseAndProcessInternal(Object o, Breadcrumbs b) throws UnresolvedException {
		// Determine if we need to process the object
		if (o == null) {
			return;
		}

		// Prevent infinite loops
		for (Object previouslyHandledObject : handledObjects) {
			if (o == previouslyHandledObject) {
				return;
			}
		}

		Class<?> objectClass = o.getClass();
		String objectClassSimpleName = objectClass.getSimpleName();
		boolean debug = LOG.isDebugEnabled();
		if (debug) {
			LOG.debug(objectClassSimpleName + " - Beginning traversal of: " + o);
		}

		// Added before any recursion, so a cycle that leads back here stops at the identity check
		// above.
		handledObjects.add(o);

		// Add in some extra breadcrumbs for this object
		b = getBreadcrumbsForClass(b, o);
		final String processingReferenceString = "Processing reference: " + objectClassSimpleName + '.';

		// Handle class-level annotations

		// Walk the class hierarchy to pull in this object's
		// class-level annotations and its parent's
		Class<?> c = objectClass;
		// Only the ComplexForeignKey closest to the runtime class is used: the loop climbs
		// superclasses until one carries it, processes the object itself as the value with no
		// parent, then breaks.
		while (c != null) {
			if (!c.isAnnotationPresent(ComplexForeignKey.class)) {
				c = c.getSuperclass();
				continue;
			}

			ComplexForeignKey fk = c.getAnnotation(ComplexForeignKey.class);

			if (debug) {
				LOG.debug(objectClassSimpleName + " - Processing object: " + fk);
			}

			diagnostics.add(new Diagnostic("Processing reference: " + o));
			Breadcrumbs classBreadcrumbs = addCrumbIfNonNull(b, fk.breadcrumb());
			processor.process(o, fk, c, null, null, classBreadcrumbs);

			break;
		}

		// Handle collections and arrays

		if (o instanceof Iterable) {
			Iterable<?> iterable = (Iterable<?>)o;
			for (Object item : iterable) {
				traverseAndProcessInternal(item, b);
			}
			return;
		}

		if (objectClass.isArray()) {
			Object[] array = (Object[])o;
			for (Object item : array) {
				traverseAndProcessInternal(item, b);
			}
			return;
		}

		// Handle properties with annotations

		// First, iterate through the properties and process those
		// by looking in the respective getter for our annotations
		PropertyDescriptor[] properties = PropertyUtils.getPropertyDescriptors(o);
		for (PropertyDescriptor property : properties) {
			String propertyName = property.getName();
			Method propertyGetter = property.getReadMethod();

			// May be null if the property is write-only (which has no getter)
			if(propertyGetter == null){
				continue;
			}

			// On one getter the first match wins: HasForeignKeys recurses into the value,
			// ForeignKeyCustomBinder sends the value to the processor as a complex key, and only
			// otherwise is ForeignKey read.
			if (propertyGetter.isAnnotationPresent(HasForeignKeys.class)) {
				Object fieldValue = GetterSetterProperty.getValue(o, property);

				if (debug) {
					LOG.debug(objectClassSimpleName + " - Recursing into property: " + propertyName);
				}

				traverseAndProcessInternal(fieldValue, getBreadcrumbsForProperty(b, propertyGetter));

				continue;
			}

			if(propertyGetter.isAnnotationPresent(ForeignKeyCustomBinder.class)){
				Object fieldValue = GetterSetterProperty.getValue(o, property);

				// A null value is skipped, so custom binders never receive null.
				if(fieldValue != null){
					ComplexForeignKey fk = propertyGetter.getAnnotation(ComplexForeignKey.class);

					if (debug) {
						LOG.debug(objectClassSimpleName + " - Processing property " + propertyName + ": " + fk);
					}

					diagnostics.add(new Diagnostic(processingReferenceString + propertyName));
					// The owning object and descriptor are passed so a write-back binder can set
					// this property.
					processor.process(fieldValue, fk, propertyGetter, o, property, getBreadcrumbsForProperty(b, propertyGetter));
				}

				continue;
			}

			if (!propertyGetter.isAnnotationPresent(ForeignKey.class)) {
				continue;
			}

			ForeignKey fk = propertyGetter.getAnnotation(ForeignKey.class);

			if (debug) {
				LOG.debug(objectClassSimpleName + " - Processing property: " + propertyName + " " + fk);
			}

			diagnostics.add(new Diagnostic(processingReferenceString + propertyName));

			// Pairs this getter's property as the local id with the UUID side named by the
			// annotation's uuidField; the constructor throws IllegalStateException if that side
			// cannot be found.
			ForeignKeyProperties fkp = new ForeignKeyProperties(fk, o, property);
			processor.process(o, fkp, getBreadcrumbsForProperty(b, propertyGetter));
		}

		// Now look in the fields for annotations too, walking the class hierarchy
		c = objectClass;
		// Declared fields are read class by class up to Object, so private fields of superclasses
		// are seen too. Fields honour only ForeignKey and take their crumb straight from its
		// breadcrumb.
		while (c != null) {
			Field[] fields = c.getDeclaredFields();

			for (Field field : fields) {
				String propertyName = field.getName();

				if (field.isAnnotationPresent(ForeignKey.class)) {
					ForeignKey fk = field.getAnnotation(ForeignKey.class);

					if (debug) {
						LOG.debug(objectClassSimpleName + " - Processing property: " + propertyName + " " + fk);
					}

					diagnostics.add(new Diagnostic(processingReferenceString + propertyName));

					Breadcrumbs propertyBreadcrumbs = addCrumbIfNonNull(b, fk.breadcrumb());
					ForeignKeyProperties fkp = new ForeignKeyProperties(fk, o, field);
					processor.process(o, fkp, propertyBreadcrumbs);
				}
			}

			c = c.getSuperclass();
		}
	}

	/**
	 * Uses the breadcrumb of the first annotation present in the order HasForeignKeys,
	 * ComplexForeignKey, ForeignKey; with none, base is returned as is.
	 */
	private Breadcrumbs getBreadcrumbsForProperty(Breadcrumbs base, Method prop) {
		BreadcrumbText crumb = null;
		if (prop.isAnnotationPresent(HasForeignKeys.class)) {
			crumb = prop.getAnnotation(HasForeignKeys.class).breadcrumb();
		} else if (prop.isAnnotationPresent(ComplexForeignKey.class)) {
			crumb = prop.getAnnotation(ComplexForeignKey.class).breadcrumb();
		} else if (prop.isAnnotationPresent(ForeignKey.class)) {
			crumb = prop.getAnnotation(ForeignKey.class).breadcrumb();
		}

		return addCrumbIfNonNull(base, crumb);
	}

	/**
	 * Adds the value of the bean property named by BreadcrumbProperty as a crumb, so the trail can
	 * show which element was being processed.
	 */
	private Breadcrumbs getBreadcrumbsForClass(Breadcrumbs base, Object o) {
		if (!o.getClass().isAnnotationPresent(BreadcrumbProperty.class)) {
			return base;
		}

		String propertyName = ((BreadcrumbProperty)o.getClass().getAnnotation(BreadcrumbProperty.class)).value();
		try {
			return addCrumbIfNonNull(base, PropertyUtils.getProperty(o, propertyName));
		} catch (Exception e) {
			// A failed property read is rethrown unchecked.
			Throwables.propagate(e);
			return base; // We'll never get here
		}
	}

	/**
	 * Never changes base: a non-null crumb yields a new Breadcrumbs linked to it, so sibling
	 * properties each extend the same parent trail.
	 */
	private Breadcrumbs addCrumbIfNonNull(Breadcrumbs base, Object crumb) {
		return crumb == null ? base : new Breadcrumbs(base, Breadcrumb.newBreadcrumb(crumb));
	}

	/**
	 * Joins the local-id and UUID accessors of one ForeignKey behind ObjectProperty, so processors
	 * read and write both sides the same way whether each is a bean property or a field.
	 */
	public static class ForeignKeyProperties {
		private final ForeignKey fk;
		private final ObjectProperty<Object> localIdProperty;
		private final ObjectProperty<Object> uuidProperty;
		private final AnnotatedElement srcElement;

		@SuppressWarnings("unchecked")
		public ForeignKeyProperties(ForeignKey fk, Object o, PropertyDescriptor localIdDescriptor) {
			this.fk = fk;
			localIdProperty = new GetterSetterProperty<Object>(o, localIdDescriptor);

			Class<?> c = localIdProperty.getDeclaringClass();
			try {
				// The UUID side is looked up as a bean property first. If there is none, it falls
				// back to a field declared directly on the class that declares the local-id
				// property.
				PropertyDescriptor uuidDescriptor = PropertyUtils.getPropertyDescriptor(o, fk.uuidField());
				if(uuidDescriptor != null){
					uuidProperty = new GetterSetterProperty<Object>(o, uuidDescriptor);
				}else{
					uuidProperty = new FieldProperty<>(o, c.getDeclaredField(fk.uuidField()));
				}
			} catch (Exception e) {
				// Any lookup failure becomes this exception, with the object, class and annotation
				// in the message.
				throw new IllegalStateException("Cannot find uuid property. object=" + o + ", class=" + c + ", fk=" + fk);
			}
			// The getter is the source element, so per-key annotations such as
			// ForeignKeyCollabType are read from the getter.
			srcElement = localIdDescriptor.getReadMethod();
		}

		@SuppressWarnings("unchecked")
		public ForeignKeyProperties(ForeignKey fk, Object o, Field localIdField) {
			this.fk = fk;
			localIdProperty = new FieldProperty<Object>(o, localIdField);

			Class<?> c = localIdProperty.getDeclaringClass();
			try {
				// For field-based keys the UUID must also be a field declared on that same class.
				uuidProperty = new FieldProperty<Object>(o, c.getDeclaredField(fk.uuidField()));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot find uuid property. object=" + o + ", class=" + c + ", fk=" + fk);
			}
			srcElement = localIdField;
		}

		public ForeignKey getMetadata(){
			return fk;
		}

		public Type<Haul<Object, Object>, Object, Object> getType(){
			// Resolves the annotation's type attribute through Type.get and casts it to the
			// generic form the bindings use.
			return (Type<Haul<Object, Object>, Object, Object>)Type.get(fk.type());
		}

		public String getName(){
			return localIdProperty.getName();
		}

		public AnnotatedElement getSrcElement(){
			return srcElement;
		}

		public Object getLocalId(){
			return localIdProperty.getValue();
		}

		public void setLocalId(Object localId){
			localIdProperty.setValue(localId);
		}

		public Object getUuid(){
			return uuidProperty.getValue();
		}

		public void setUuid(Object uuid){
			uuidProperty.setValue(uuid);
		}

		@Override
		public String toString() {
			return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("localId", localIdProperty)
				.append("uuid", uuidProperty)
				.append("metadata", fk)
				.toString();
		}
	}

	/**
	 * The first overload handles simple keys through their accessors. The second handles complex
	 * keys: the value itself, the annotated getter or class, and, for getters, the owning object
	 * and property, which are null at class level.
	 */
	public interface ForeignKeyProcessor {
		void process(Object o, ForeignKeyProperties fkp, Breadcrumbs b) throws UnresolvedException;
		void process(Object o, ComplexForeignKey fk, AnnotatedElement srcElement, Object parentObject, PropertyDescriptor parentObjectProperty, Breadcrumbs b) throws UnresolvedException;
	}
}
