/*
 * Carries a user between the /oauth/user endpoint and the user stores as a Lombok bean with
 * generated getters, setters, equals and toString. build copies any OLOauthUserDetails into a new
 * instance with the password masked. getAuthorities derives Spring authorities from the role
 * strings on each call, so the two always agree.
 */
package org.obnelor.oauth.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * A user as /oauth/user reads and writes it. The password is shown as "N/A", which an update
 * reads as "keep the stored one".
 */
@Data
@NoArgsConstructor
public class UserDetailsDto implements OLOauthUserDetails {

	/**
	 * build puts this value in place of the real password, so a DTO read back never carries the
	 * stored hash.
	 */
	public static final String HIDDEN = "N/A";

	@NotBlank
	private String username;
	private String password;
	private String name;
	/**
	 * Starts as an empty list, so getAuthorities can stream it on a freshly created instance
	 * without a null check.
	 */
	private List<String> roles = new ArrayList<>();
	/**
	 * The four account flags default to true, so a DTO created without them describes an active
	 * account.
	 */
	private boolean accountNonExpired = true;
	private boolean accountNonLocked = true;
	private boolean credentialsNonExpired = true;
	private boolean enabled = true;
	private boolean initial;
	private Map<String, Object> additionalInformation = new HashMap<>();

	public static UserDetailsDto build(OLOauthUserDetails user) {
		UserDetailsDto dto = new UserDetailsDto();
		dto.setUsername(user.getUsername());
		dto.setPassword(HIDDEN);
		dto.setName(user.getName());
		// Copied into a new list, so editing the DTO's roles leaves the source user's list alone.
		dto.setRoles(new ArrayList<>(user.getRoles()));
		dto.setAccountNonExpired(user.isAccountNonExpired());
		dto.setAccountNonLocked(user.isAccountNonLocked());
		dto.setCredentialsNonExpired(user.isCredentialsNonExpired());
		dto.setEnabled(user.isEnabled());
		dto.setInitial(user.isInitial());
		// The map returned by the user is stored as it comes, without the copy made for the roles.
		dto.setAdditionalInformation(user.getAdditionalInformation());
		return dto;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		// Each role string becomes a SimpleGrantedAuthority unchanged, with no prefix added; for
		// example, roles [APP] give the single authority APP.
		return roles.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
	}
}
