package org.obnelor.core.auth.user;

/**
 * A user authenticated by an LDAP bind; its name comes from cn.
 */
public class LdapOauthUserDetails extends AbstractOLOauthUserDetails {

	public LdapOauthUserDetails() {
	}
}
