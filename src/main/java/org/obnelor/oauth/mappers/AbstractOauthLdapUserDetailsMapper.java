package org.obnelor.oauth.mappers;

import java.util.Collection;
import java.util.stream.Collectors;

import org.obnelor.core.auth.user.InMemoryOauthUserDetails;
import org.obnelor.core.exceptions.NotImplementedException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Base of the directory mappers: builds the common user whose properties the subclasses copy.
 */
public abstract class AbstractOauthLdapUserDetailsMapper implements UserDetailsContextMapper {

	/**
	 * The directory accepted the bind, so the account counts as enabled and current.
	 */
	protected UserDetails mapOauthUserDetailsFromContext(final DirContextOperations ctx, final String username,
			final Collection<? extends GrantedAuthority> authorities) {
		return InMemoryOauthUserDetails.builder().username(username)
				.roles(authorities.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList()))
				.accountNonExpired(true).accountNonLocked(true).credentialsNonExpired(true).enabled(true).build();
	}

	@Override
	public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
		throw new NotImplementedException();
	}
}
