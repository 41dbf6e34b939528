/*
 * An unchecked exception built from either a message or a cause, so callers need not declare it.
 */
package org.obnelor.core.exceptions;

public class OpenLegacyRuntimeException extends RuntimeException {

	public OpenLegacyRuntimeException(String message) {
		super(message);
	}

	public OpenLegacyRuntimeException(Throwable cause) {
		super(cause);
	}
}
