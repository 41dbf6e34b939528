/*
 * Unchecked error that Spring answers with HTTP 404 Not Found when it leaves a web handler; Lombok
 * provides a builder for message and cause.
 */
package org.obnelor.oauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

import lombok.Builder;

@ResponseStatus(HttpStatus.NOT_FOUND)
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class UserNotFoundException extends RuntimeException {

	@Builder
	public UserNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
