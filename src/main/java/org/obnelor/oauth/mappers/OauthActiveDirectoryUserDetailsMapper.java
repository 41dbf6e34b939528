/*
 * Maps a directory entry to an ActiveDirectoryOauthUserDetails. The parent class builds the common
 * user details, and BeanUtils copies every matching property onto the new object. The name is then
 * taken from the entry's displayname attribute.
 */
package org.obnelor.oauth.mappers;

import java.util.Collection;

import org.obnelor.core.auth.user.ActiveDirectoryOauthUserDetails;
import org.springframework.beans.BeanUtils;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class OauthActiveDirectoryUserDetailsMapper extends AbstractOauthLdapUserDetailsMapper {

	@Override
	public UserDetails mapUserFromContext(final DirContextOperations ctx, final String username,
			final Collection<? extends GrantedAuthority> authorities) {

		UserDetails oauthUserDetails = super.mapOauthUserDetailsFromContext(ctx, username, authorities);

		ActiveDirectoryOauthUserDetails activeDirectoryOauthUserDetails = new ActiveDirectoryOauthUserDetails();
		BeanUtils.copyProperties(oauthUserDetails, activeDirectoryOauthUserDetails);
		// The name is set after the copy, so a name property copied from the source cannot
		// overwrite it.
		activeDirectoryOauthUserDetails.setName(ctx.getStringAttribute("displayname"));

		return activeDirectoryOauthUserDetails;
	}
}
