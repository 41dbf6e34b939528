package org.obnelor.core.exceptions;

/**
 * Thrown by operations that a provider does not support.
 */
public class NotImplementedException extends RuntimeException {

	public NotImplementedException() {
		super("Not implemented");
	}
}
