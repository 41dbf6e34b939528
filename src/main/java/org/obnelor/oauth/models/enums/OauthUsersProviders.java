/*
 * Names the user sources; isReadOnly is false only for JDBC, true for the other four.
 */
package org.obnelor.oauth.models.enums;

public enum OauthUsersProviders {
	IN_MEMORY,
	LDAP,
	ACTIVE_DIRECTORY,
	OPENLEGACY_SESSION,
	JDBC;

	public boolean isReadOnly(){
		return this!=JDBC;
	}
}
