/*
 * Unchecked error that Spring maps to HTTP 503 Service Unavailable when it escapes a web handler;
 * the Lombok builder fills message and cause, and leaves any unset one null.
 */
package org.obnelor.oauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

import lombok.Builder;

@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class ClientSelfRegisterDisabledException extends RuntimeException {

	@Builder
	public ClientSelfRegisterDisabledException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
