/*
 * Adds the authorities read from the settings to the shared user fields. The builder and the copy
 * constructor fill fields through the setters, so lists and the map are copied and null becomes
 * empty.
 */
package org.obnelor.core.auth.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * A user kept in memory; bound from ol.oauth2.in-memory-users.users[n].
 */
@Getter
public class InMemoryOauthUserDetails extends AbstractOLOauthUserDetails {

	/**
	 * Authorities given in the settings; the service prefixes them and adds them to the roles.
	 */
	private List<String> authoritiesFromProperties = new ArrayList<>();

	public InMemoryOauthUserDetails() {
	}

	public InMemoryOauthUserDetails(OLOauthUserDetails user) {
		super(user);
		// Only another in-memory user has authoritiesFromProperties to copy; any other source
		// leaves the list empty.
		if (user instanceof InMemoryOauthUserDetails) {
			setAuthoritiesFromProperties(((InMemoryOauthUserDetails) user).getAuthoritiesFromProperties());
		}
	}

	/**
	 * The builder takes no name or initial flag. Boolean arguments left unset arrive as false, not
	 * the field defaults, so a built user is disabled, locked and expired unless each flag is
	 * given as true.
	 */
	@Builder
	private InMemoryOauthUserDetails(String username, String password, List<String> roles, boolean accountNonExpired,
			boolean accountNonLocked, boolean credentialsNonExpired, boolean enabled, Map<String, ?> additionalInformation,
			List<String> authoritiesFromProperties) {
		setUsername(username);
		setPassword(password);
		setRoles(roles);
		setAccountNonExpired(accountNonExpired);
		setAccountNonLocked(accountNonLocked);
		setCredentialsNonExpired(credentialsNonExpired);
		setEnabled(enabled);
		setAdditionalInformation(additionalInformation);
		setAuthoritiesFromProperties(authoritiesFromProperties);
	}

	public void setAuthoritiesFromProperties(List<String> authoritiesFromProperties) {
		this.authoritiesFromProperties = authoritiesFromProperties == null ? new ArrayList<>()
				: new ArrayList<>(authoritiesFromProperties);
	}
}
