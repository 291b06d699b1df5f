/*
 * Exposes one bean property of a single object as an ObjectProperty, reading and writing it by
 * reflective calls to the descriptor's getter and setter. The static helpers are also used
 * directly to read getter values, and any reflection failure is wrapped in IllegalStateException.
 */
package com.torneno.ix.refs;

import java.beans.PropertyDescriptor;

class GetterSetterProperty<T> extends ObjectProperty<T> {
	private final Object object;
	private final PropertyDescriptor descriptor;

	public GetterSetterProperty(Object object, PropertyDescriptor descriptor) {
		// Both accessors are required up front, so getValue and setValue never meet a missing
		// method.
		if (object == null || descriptor == null) {
			throw new IllegalArgumentException("object=" + object + ", pd=" + descriptor);
		}
		if (descriptor.getReadMethod() == null || descriptor.getWriteMethod() == null) {
			throw new IllegalArgumentException("The given property must be readable and writable. o=" + object + ", pd=" + descriptor);
		}
		this.object = object;
		this.descriptor = descriptor;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T) getValue(object, descriptor);
	}

	@Override
	public void setValue(T value) {
		setValue(object, descriptor, value);
	}

	/**
	 * Needs only a read method; an exception thrown by the getter itself is wrapped too.
	 */
	public static Object getValue(Object object, PropertyDescriptor descriptor) {
		try {
			return descriptor.getReadMethod().invoke(object);
		} catch (Exception e) {
			throw new IllegalStateException("Could not get the value of property \"" + descriptor.getName() + "\" on object: " + object, e);
		}
	}

	public static void setValue(Object object, PropertyDescriptor descriptor, Object value) {
		try {
			descriptor.getWriteMethod().invoke(object, value);
		} catch (Exception e) {
			throw new IllegalStateException("Could not set the value of property \"" + descriptor.getName() + "\" on object: " + object, e);
		}
	}

	@Override
	public String getName() {
		return descriptor.getName();
	}

	@Override
	public Class<?> getDeclaringClass() {
		// The getter's class may be a superclass of the object's class.
		return descriptor.getReadMethod().getDeclaringClass();
	}
}
