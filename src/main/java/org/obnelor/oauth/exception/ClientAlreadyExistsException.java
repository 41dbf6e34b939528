/*
 * Unchecked error that Spring turns into an HTTP 409 Conflict response when it escapes a web
 * handler; Lombok's builder sets its message and cause.
 */
package org.obnelor.oauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

import lombok.Builder;

@ResponseStatus(HttpStatus.CONFLICT)
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class ClientAlreadyExistsException extends RuntimeException {

	@Builder
	public ClientAlreadyExistsException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
