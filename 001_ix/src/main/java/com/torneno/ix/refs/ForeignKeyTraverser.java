/*
 * Walks an object graph depth-first and hands every foreign-key annotation it meets to a
 * ForeignKeyProcessor, adding one Diagnostic to the caller's list for each reference it processes.
 * traverseAndProcess resets the visited list and starts the recursion. For each new object, the
 * recursion first processes a class-level ComplexForeignKey. It then either descends into the
 * elements of an Iterable or array, or inspects the object's bean getters and declared fields.
 * ForeignKeyProperties wraps the local-id and uuid accessors of one simple key, so the processor
 * can read and write both on the traversed object.
 */
package com.torneno.ix.refs;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;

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

public class ForeignKeyTraverser {

	private static final Logger LOG = Logger.getLogger(ForeignKeyTraverser.class);
	/**
	 * Owned by the caller and only appended to here, so the caller reads the entries after
	 * traversal.
	 */
	private final List<Diagnostic> d;
	/**
	 * Visited objects for the current top-level call, compared by identity; instance state, so one
	 * traverser runs one traversal at a time.
	 */
	private final List<Object> handledObjects = new ArrayList<Object>();

	public ForeignKeyTraverser(List<Diagnostic> diagnostics) {
		this.d = diagnostics;
	}

	/**
	 * Exceptions thrown by the processor propagate out and end the traversal part-way.
	 */
	public void traverseAndProcess(Object object, ForeignKeyProcessor processor) throws UnresolvedException {
		this.handledObjects.clear();
		traverseAndProcessInternal(object, processor);
	}

	private void traverseAndProcessInternal(Object object, ForeignKeyProcessor processor) throws UnresolvedException {
		if (object == null) {
			return;
		}

		Class<?> objectClass = object.getClass();
		String objectClassSimpleName = objectClass.getSimpleName();
		if (LOG.isDebugEnabled()) {
			LOG.debug(objectClassSimpleName + " - Beging traversal of: " + object);
		}

		// Compares by reference, not equals, so two distinct but equal objects are both processed;
		// a cycle back to an object returns here.
		for (Object previouslyHandledObject : handledObjects) {
			if (object == previouslyHandledObject) {
				return;
			}
		}
		// Marked before any recursion, so an object reachable from its own properties or elements
		// is not entered twice.
		handledObjects.add(object);

		// Process the object with the first ComplexForeignKey found on its class hierarchy
		for (Class<?> currentClass = objectClass; currentClass != null;) {
			// The loop breaks on the first match, so only the nearest annotated class counts; if B
			// extends A and only A is annotated, the processor receives A as the source element.
			if (currentClass.isAnnotationPresent(ComplexForeignKey.class)) {
				ComplexForeignKey fk = currentClass.getAnnotation(ComplexForeignKey.class);
				if (LOG.isDebugEnabled()) {
					LOG.debug(objectClassSimpleName + " - Processing object: " + fk);
				}
				d.add(new Diagnostic("Processing reference: " + object));
				processor.process(object, fk, currentClass);
				break;
			}
			currentClass = currentClass.getSuperclass();
		}

		// Containers stop here: their elements are traversed, but their own getters and fields are
		// not inspected.
		if (object instanceof Iterable<?>) {
			Iterable<?> iterable = (Iterable<?>) object;
			for (Object item : iterable) {
				traverseAndProcessInternal(item, processor);
			}
			return;
		} else if (objectClass.isArray()) {
			Object[] array = (Object[]) object;
			for (Object item : array) {
				traverseAndProcessInternal(item, processor);
			}
			return;
		}

		PropertyDescriptor[] properties = PropertyUtils.getPropertyDescriptors(object);
		for (PropertyDescriptor property : properties) {
			String propertyName = property.getName();
			Method propertyGetter = property.getReadMethod();
			// Write-only properties are skipped.
			if (propertyGetter != null) {
				// See if the getter is annotated with something that says to post-process it
				if (propertyGetter.isAnnotationPresent(HasForeignKeys.class)) {
					// The annotations are tried in the order HasForeignKeys,
					// ForeignKeyCustomBinder, ForeignKey, and only the first one present is acted
					// on for a getter.
					Object fieldValue = GetterSetterProperty.getValue(object, property);
					if (LOG.isDebugEnabled()) {
						LOG.debug(objectClassSimpleName + " - Recursing into property: " + propertyName);
					}
					// A null value returns at once; a collection or bean value is traversed like
					// the root object.
					traverseAndProcessInternal(fieldValue, processor);
				} else if (propertyGetter.isAnnotationPresent(ForeignKeyCustomBinder.class)) {
					Object fieldValue = GetterSetterProperty.getValue(object, property);
					// The processor gets the property value, not its owner, with the
					// ComplexForeignKey read from the same getter and the getter as the source
					// element.
					if (fieldValue != null) {
						ComplexForeignKey fk = propertyGetter.getAnnotation(ComplexForeignKey.class);
						if (LOG.isDebugEnabled()) {
							LOG.debug(objectClassSimpleName + " - Processing property " + propertyName + ": " + fk);
						}
						d.add(new Diagnostic("Processing reference: " + objectClassSimpleName + "." + propertyName));
						processor.process(fieldValue, fk, propertyGetter);
					}
				} else if (propertyGetter.isAnnotationPresent(ForeignKey.class)) {
					ForeignKey fk = propertyGetter.getAnnotation(ForeignKey.class);
					if (LOG.isDebugEnabled()) {
						LOG.debug(objectClassSimpleName + " - Processing property: " + propertyName + " " + fk);
					}
					d.add(new Diagnostic("Processing reference: " + objectClassSimpleName + "." + propertyName));
					// Throws IllegalStateException when the uuid property named by the key cannot
					// be found, and IllegalArgumentException when this property has no setter.
					ForeignKeyProperties fkp = new ForeignKeyProperties(fk, object, property);
					processor.process(object, fkp);
				}
			}
		}
		
		// Fields are examined on every class up to Object, private ones included, independently of
		// the getter checks above; fields are never recursed into.
		for (Class<?> fieldClass = objectClass; fieldClass != null;) {
			Field[] fields = fieldClass.getDeclaredFields();
			for (Field field : fields) {
				String propertyName = field.getName();
				if (field.isAnnotationPresent(ForeignKey.class)) {
					ForeignKey fk = field.getAnnotation(ForeignKey.class);
					if (LOG.isDebugEnabled()) {
						LOG.debug(objectClassSimpleName + " - Processing property: " + propertyName + " " + fk);
					}
					d.add(new Diagnostic("Processing reference: " + objectClassSimpleName + "." + propertyName));
					ForeignKeyProperties fkp = new ForeignKeyProperties(fk, object, field);
					processor.process(object, fkp);
				}
			}
			fieldClass = fieldClass.getSuperclass();
		}
	}

	/**
	 * Class that contains the metadata and the properties about the object being referenced.
	 */
	public static class ForeignKeyProperties {

		/**
		 * Key metadata, kept as given.
		 */
		private final ForeignKey fk;
		/**
		 * Getter/setter-based or field-based, depending on which constructor was used.
		 */
		private final ObjectProperty<Object> localIdProperty;
		/**
		 * Accessor for the member named by fk.uuidField().
		 */
		private final ObjectProperty<Object> uuidProperty;
		private final AnnotatedElement srcElement;

		/**
		 * The uuid is looked up first as a bean property of the object, then as a field declared
		 * directly on the class that declares the local-id getter; any failure becomes
		 * IllegalStateException.
		 */
		public ForeignKeyProperties(ForeignKey fk, Object object, PropertyDescriptor localIdDescriptor) {
			super();
			this.fk = fk;

			// Setup the local ID property
			localIdProperty = new GetterSetterProperty<Object>(object, localIdDescriptor);

			// Now get the declaring class of that property
			Class<?> declaringClass = localIdProperty.getDeclaringClass();

			// Setup the uuid property
			try {
				// Check if we're using methods
				PropertyDescriptor uuidDescriptor = PropertyUtils.getPropertyDescriptor(object, fk.uuidField());
				// Null when the object has no such bean property; a property without a setter also
				// throws from the constructor and lands in the catch below.
				if (uuidDescriptor != null) {
					uuidProperty = new GetterSetterProperty<Object>(object, uuidDescriptor);

				} else {
					// getDeclaredField does not search superclasses, so a uuid field declared
					// higher than the getter's class is not found.
					uuidProperty = new FieldProperty<Object>(object, declaringClass.getDeclaredField(fk.uuidField()));
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot find uuid property. " + "object=" + object + ", class=" + declaringClass + ", fk=" + fk);
			}

			// Set the source element
			srcElement = localIdDescriptor.getReadMethod();
		}

		/**
		 * Only declared fields of the local-id field's class are searched for the uuid; bean
		 * properties are not consulted here.
		 */
		public ForeignKeyProperties(ForeignKey fk, Object object, Field localIdField) {
			super();
			this.fk = fk;

			// Setup the local ID property
			localIdProperty = new FieldProperty<Object>(object, localIdField);

			// Now get the declaring class of that field
			Class<?> declaringClass = localIdProperty.getDeclaringClass();

			// Setup the uuid property
			try {
				uuidProperty = new FieldProperty<Object>(object, declaringClass.getDeclaredField(fk.uuidField()));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot find uuid property. " + "object=" + object + ", class=" + declaringClass + ", fk=" + fk);
			}

			// Set the source element
			srcElement = localIdField;
		}

		public ForeignKey getMetadata() {
			return fk;
		}

		@SuppressWarnings("unchecked")
		public Type<Haul<Object, Object>, Object, Object> getType() {
			// Unchecked cast of the registered Type for the key's type value.
			return (Type<Haul<Object, Object>, Object, Object>) Type.get(fk.type());
		}

		public String getName() {
			return localIdProperty.getName();
		}

		public AnnotatedElement getSrcElement() {
			return srcElement;
		}

		/**
		 * Reads and writes pass through the accessors, so they act on the traversed object itself.
		 */
		public Object getLocalId() {
			return localIdProperty.getValue();
		}

		public void setLocalId(Object localId) {
			localIdProperty.setValue(localId);
		}

		public Object getUuid() {
			return uuidProperty.getValue();
		}

		public void setUuid(Object uuid) {
			uuidProperty.setValue(uuid);
		}

		@Override
		public String toString() {
			return new ToStringBuilder(this  ,ToStringStyle.SHORT_PREFIX_STYLE).append("localId", localIdProperty).append("uuid", uuidProperty).append("metadata", fk).toString();
		}
	}

	/**
	 * Processor interface that is used to process an object and its foreign key metadata.
	 */
	public static interface ForeignKeyProcessor {

		/**
		 * Called for ForeignKey on getters and fields; object is the owner of the property.
		 */
		void process(Object object, ForeignKeyProperties fkProperties) throws UnresolvedException;

		/**
		 * Called for a class-level key, with the instance and its annotated class, and for
		 * custom-binder getters, with the getter's value and the getter.
		 */
		void process(Object object, ComplexForeignKey cfk, AnnotatedElement srcElement) throws UnresolvedException;
	}
}
