package org.obnelor.core.auth.user;

/**
 * A user authenticated by Active Directory; its name comes from displayname.
 */
public class ActiveDirectoryOauthUserDetails extends AbstractOLOauthUserDetails {

	public ActiveDirectoryOauthUserDetails() {
	}
}
