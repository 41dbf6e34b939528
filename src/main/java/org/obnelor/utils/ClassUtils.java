/*
 * Sets a field by reflection, private and inherited ones included, and throws
 * IllegalArgumentException when no class in the hierarchy declares that name.
 */
package org.obnelor.utils;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

public class ClassUtils {

	/**
	 * Sets a field by name, looking through the superclasses.
	 */
	public static void setValue(Object object, String fieldName, Object value) {
		Field field = ReflectionUtils.findField(object.getClass(), fieldName);
		if (field == null) {
			throw new IllegalArgumentException(String.format("No field '%s' in %s", fieldName, object.getClass().getName()));
		}
		// Lifts the access check so that private fields can be written.
		ReflectionUtils.makeAccessible(field);
		ReflectionUtils.setField(field, object, value);
	}
}
