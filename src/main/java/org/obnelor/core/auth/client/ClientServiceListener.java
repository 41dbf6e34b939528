package org.obnelor.core.auth.client;

/**
 * Told of the changes a client service makes.
 */
public interface ClientServiceListener {

	default void add(OLOauthClientDetails clientDetails) {
	}

	default void update(OLOauthClientDetails oldClientDetails, OLOauthClientDetails newClientDetails) {
	}

	default void delete(OLOauthClientDetails clientDetails) {
	}
}
