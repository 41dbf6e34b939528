/*
 * Names the client sources; isReadOnly is false only for JDBC.
 */
package org.obnelor.oauth.models.enums;

public enum OauthClientsProviders {
	IN_MEMORY,
	JDBC;

	public boolean isReadOnly(){
		return this!=JDBC;
	}
}
