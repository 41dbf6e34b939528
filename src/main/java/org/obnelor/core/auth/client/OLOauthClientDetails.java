/*
 * Extends Spring's ClientDetails with the display name and creation time that the library's
 * clients carry.
 */
package org.obnelor.core.auth.client;

import java.util.Date;

import org.springframework.security.oauth2.provider.ClientDetails;

public interface OLOauthClientDetails extends ClientDetails {

	String getName();

	Date getCreatedAt();
}
