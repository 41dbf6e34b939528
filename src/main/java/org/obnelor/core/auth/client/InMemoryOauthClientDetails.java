/*
 * A client type with no entity mapping; copying goes through the superclass constructor.
 */
package org.obnelor.core.auth.client;

/**
 * A client kept in memory.
 */
public class InMemoryOauthClientDetails extends AbstractOLOauthClientDetails {

	public InMemoryOauthClientDetails() {
	}

	public InMemoryOauthClientDetails(OLOauthClientDetails client) {
		super(client);
	}
}
