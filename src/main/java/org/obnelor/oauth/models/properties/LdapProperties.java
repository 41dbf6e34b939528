package org.obnelor.oauth.models.properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Bound from ol.oauth2.ldap-properties: the directory and the account that binds to it. For
 * Active Directory, base holds the domain.
 */
@Getter
@Setter
public class LdapProperties {

	private String url;
	private String base;
	private String userDn;
	private String password;
	private String[] userDnPatterns;
}
