/*
 * Maps a directory entry to an LdapOauthUserDetails. The parent class builds the shared user
 * details, BeanUtils copies the matching properties across, and the name comes from the entry's cn
 * attribute.
 */
package org.obnelor.oauth.mappers;

import java.util.Collection;

import org.obnelor.core.auth.user.LdapOauthUserDetails;
import org.springframework.beans.BeanUtils;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@SuppressWarnings("MH0050")
public class OauthLdapUserDetailsMapper extends AbstractOauthLdapUserDetailsMapper {

	@Override
	public UserDetails mapUserFromContext(final DirContextOperations ctx, final String username,
			final Collection<? extends GrantedAuthority> authorities) {

		UserDetails oauthUserDetails = super.mapOauthUserDetailsFromContext(ctx, username, authorities);

		LdapOauthUserDetails ldapOauthUserDetails = new LdapOauthUserDetails();
		BeanUtils.copyProperties(oauthUserDetails, ldapOauthUserDetails);
		// Set after copyProperties, so any name copied from the source is replaced by the cn
		// value.
		ldapOauthUserDetails.setName(ctx.getStringAttribute("cn"));

		return ldapOauthUserDetails;
	}
}
