/*
 * Treats null and the zero-length string alike as empty; whitespace counts as content.
 */
package org.obnelor.core.utils;

public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
