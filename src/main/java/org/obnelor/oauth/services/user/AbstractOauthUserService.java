/*
 * Base for user services. It turns incoming user objects into the stored type R, encodes or
 * preserves passwords, keeps usernames unique and notifies listeners, and it leaves silentSave and
 * instantiate to subclasses. On startup, init can seed users from configuration through create.
 * update is the shared path for edits and for authority grants: convert maps the input onto the
 * stored user, requireSingle guards renames, the password is encoded or kept, then silentSave
 * writes and the listeners are called. R is found by reflection on the subclass's generic
 * superclass, and that type decides whether convert returns its input unchanged.
 */
package org.obnelor.oauth.services.user;

import java.lang.reflect.ParameterizedType;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.MapUtils;
import org.obnelor.core.auth.dto.ProviderDetailsDto;
import org.obnelor.core.auth.user.AbstractOLOauthUserDetails;
import org.obnelor.core.auth.user.InMemoryOauthUserDetails;
import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.core.auth.user.OauthUserDetailsDescriptor;
import org.obnelor.core.auth.user.OauthUserService;
import org.obnelor.core.auth.user.UserServiceListener;
import org.obnelor.core.auth.utils.Oauth2ContextUtility;
import org.obnelor.core.exceptions.NotImplementedException;
import org.obnelor.oauth.exception.UserAlreadyExistsException;
import org.obnelor.oauth.exception.UserNotFoundException;
import org.obnelor.oauth.models.properties.InMemoryUserProperties;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.obnelor.utils.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.util.StringUtils;

public abstract class AbstractOauthUserService<R extends OLOauthUserDetails> implements OauthUserService<R> {

	private static final Logger log = LoggerFactory.getLogger(AbstractOauthUserService.class);

	private static final String ADMIN_ROLE = "ADMIN";

	@Autowired
	protected OLOauthProperties olOauthProperties;

	@Autowired
	protected PasswordEncoder passwordEncoder;

	@Autowired
	protected Oauth2ContextUtility oauth2ContextUtility;

	/**
	 * With required=false and no listener beans, Spring leaves the field alone, so the empty list
	 * stays and the forEach calls have nothing to do.
	 */
	@Autowired(required = false)
	protected List<UserServiceListener> listeners = new ArrayList<>();

	private Class<?> userInstanceClass;
	private boolean initialized;

	@PostConstruct
	public void init() {
		// The flag makes repeated calls seed users only once. It is set before the store check, so
		// a disabled store also counts as done.
		if (initialized) {
			return;
		}
		initialized = true;
		if (!olOauthProperties.isStoreInMemoryUsers()) {
			return;
		}

		String adminRole = olOauthProperties.getRolePrefix() + ADMIN_ROLE;
		InMemoryUserProperties properties = olOauthProperties.getInMemoryUsers();
		if (properties != null) {
			for (InMemoryOauthUserDetails user : properties.getUsers()) {
				R tempUser = instantiate(user);
				for (String authority : user.getAuthoritiesFromProperties()) {
					// Prefixing here uses contains, so an authority that holds the prefix anywhere
					// is left unchanged. Example with prefix ROLE_: ADMIN becomes ROLE_ADMIN,
					// equals adminRole and marks the user initial.
					if (!authority.contains(olOauthProperties.getRolePrefix())) {
						authority = olOauthProperties.getRolePrefix() + authority;
					}
					if (adminRole.equals(authority) && tempUser instanceof AbstractOLOauthUserDetails) {
						((AbstractOLOauthUserDetails) tempUser).setInitial(true);
					}
					if (!tempUser.getRoles().contains(authority)) {
						tempUser.getRoles().add(authority);
					}
				}
				// A configured user that already exists is logged and skipped, and seeding
				// continues with the next one.
				try {
					create(tempUser);
				} catch (UserAlreadyExistsException e) {
					log.info(e.getMessage());
				}
			}
		}
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		try {
			// Any failure, including a missing user, is rethrown as UsernameNotFoundException, the
			// exception the method declares.
			return requireNotNull(getByUsername(username));
		} catch (Exception e) {
			throw new UsernameNotFoundException(e.getMessage(), e);
		}
	}

	@Override
	public R update(String userName, OLOauthUserDetails oauthUser) {
		// Converting with the old name makes convert look up the stored user by that name, even
		// when oauthUser carries a new one.
		R update = convert(oauthUser, userName);
		R current = requireNotNull(getByUsername(userName));

		// The uniqueness check runs only on a rename, because the unchanged name already belongs
		// to this user.
		if (!current.getUsername().equals(update.getUsername())) {
			requireSingle(update);
		}

		// If the incoming password equals the stored hash or matches it, the stored hash is kept;
		// otherwise the new text is encoded.
		if (isPasswordChanged(update.getPassword(), current.getPassword())) {
			encodePassword(update);
		} else {
			setPassword(update, current.getPassword());
		}

		silentSave(update);
		// Listeners receive current, read under the old name, and the saved update.
		listeners.forEach(listener -> listener.update(current, update));
		return update;
	}

	public R addAuthorities(String username, String... authorities) {
		R user = requireNotNull(getByUsername(username));
		List<String> roles = user.getRoles();

		for (String authority : authorities) {
			// Unlike init, prefixing here uses startsWith, and roles already present are not added
			// twice. The changed user goes back through update under its own name, so no rename
			// check runs and its password equals the stored one, which keeps it.
			if (!authority.startsWith(olOauthProperties.getRolePrefix())) {
				authority = olOauthProperties.getRolePrefix() + authority;
			}
			if (!roles.contains(authority)) {
				roles.add(authority);
			}
		}

		return update(username, user);
	}

	public OauthUserDetailsDescriptor extractDetailsFromSecurityContext() {
		Object principal = getUserPrincipal();
		if (!(principal instanceof OLOauthUserDetails)) {
			return null;
		}

		return getDescriptorFromPrincipal((OLOauthUserDetails) principal);
	}

	protected Object getUserPrincipal() {
		Principal userPrincipal = oauth2ContextUtility.getOauth2Authentication();
		if (userPrincipal == null) {
			return null;
		}

		OAuth2Authentication oauthAuthentication = (OAuth2Authentication) userPrincipal;
		Authentication authentication = oauthAuthentication.getUserAuthentication();
		// client-only tokens carry no user authentication
		if (authentication == null) {
			return null;
		}
		return authentication.getPrincipal();
	}

	protected OauthUserDetailsDescriptor getDescriptorFromPrincipal(OLOauthUserDetails oauthUserDetails) {
		return OauthUserDetailsDescriptor.builder().name(oauthUserDetails.getName()).username(oauthUserDetails.getUsername())
				.build();
	}

	protected OLOauthUserDetails encodePassword(OLOauthUserDetails userDetails) {
		setPassword(userDetails, passwordEncoder.encode(userDetails.getPassword()));
		return userDetails;
	}

	protected boolean isPasswordChanged(String raw, String encoded) {
		// Example: a raw value equal to the stored hash, or a raw secret that matches its hash,
		// gives false; any other text gives true and is re-encoded.
		return !raw.equals(encoded) && !passwordEncoder.matches(raw, encoded);
	}

	protected R requireNotNull(R val) {
		if (val != null) {
			return val;
		}
		throw UserNotFoundException.builder().message("User not found by given name").build();
	}

	protected R requireSingle(R user) {
		if (getByUsername(user.getUsername()) == null) {
			return user;
		}
		throw UserAlreadyExistsException.builder()
				.message(String.format("User with %s name already exists", user.getUsername())).build();
	}

	// resolves the concrete user type from the subclass's generic superclass
	protected Class<?> getUserInstanceClass() {
		// The result is cached after the first success. For InMemoryOauthUserService, the generic
		// superclass is AbstractInMemoryOauthUserService<InMemoryOauthUserDetails>, so argument 0
		// is InMemoryOauthUserDetails. If the superclass is not parameterized, the cast fails, a
		// warning is logged and null is returned, which makes isCorrectInstance false.
		if (userInstanceClass == null) {
			try {
				userInstanceClass = (Class<?>) ((ParameterizedType) this.getClass().getGenericSuperclass())
						.getActualTypeArguments()[0];
			} catch (Exception e) {
				log.warn(e.getMessage());
			}
		}

		return userInstanceClass;
	}

	protected R requireCorrectInstance(OLOauthUserDetails user) {
		if (isCorrectInstance(user)) {
			return (R) user;
		}
		throw new IllegalArgumentException("Invalid user details instance");
	}

	protected R convert(OLOauthUserDetails user) {
		return convert(user, null);
	}

	protected R convert(OLOauthUserDetails user, String username) {
		// The user's own roles list is rewritten in place. Example with prefix ROLE_: [USER,
		// ROLE_X] becomes [ROLE_X, ROLE_USER], because each unprefixed role is removed and its
		// prefixed form appended.
		List<String> roles = user.getRoles();
		List<String> unprefixedRoles = roles.stream().filter(role -> !role.startsWith(olOauthProperties.getRolePrefix()))
				.collect(Collectors.toList());
		unprefixedRoles.forEach(role -> {
			roles.remove(role);
			roles.add(olOauthProperties.getRolePrefix() + role);
		});

		// True when the user is an instance of the resolved class. The object is then returned as
		// is.
		if (isCorrectInstance(user)) {
			return (R) user;
		}

		// Otherwise the input's fields are copied onto the stored user found by the given name, or
		// by the input's own name when no name is given; if no user is stored, a fresh R is built.
		R existing = getByUsername(username != null ? username : user.getUsername());
		if (existing != null) {
			return map(existing, user);
		}
		return instantiate(user);
	}

	private boolean isCorrectInstance(OLOauthUserDetails user) {
		return getUserInstanceClass() != null && getUserInstanceClass().isInstance(user);
	}

	private void setPassword(OLOauthUserDetails user, String password) {
		// Other implementations get the value through ClassUtils.setValue with the field name
		// password.
		if (user instanceof AbstractOLOauthUserDetails) {
			((AbstractOLOauthUserDetails) user).setPassword(password);
		} else {
			ClassUtils.setValue(user, "password", password);
		}
	}

	protected abstract R silentSave(R user);

	protected abstract R instantiate(OLOauthUserDetails user);

	protected R map(R to, OLOauthUserDetails from) {
		if (to instanceof AbstractOLOauthUserDetails) {
			AbstractOLOauthUserDetails ol = (AbstractOLOauthUserDetails) to;

			ol.setRoles(from.getRoles());
			ol.setEnabled(from.isEnabled());
			ol.setAccountNonExpired(from.isAccountNonExpired());
			ol.setAccountNonLocked(from.isAccountNonLocked());
			ol.setUsername(from.getUsername());
			// A blank password, or the literal N/A in any case, leaves the target's password
			// unchanged.
			if (!StringUtils.isEmpty(from.getPassword()) && !from.getPassword().equalsIgnoreCase("N/A")) {
				ol.setPassword(from.getPassword());
			}
			ol.setName(from.getName());
			ol.setInitial(from.isInitial());

			// Additional information values are turned into strings; a null or empty source map
			// leaves the target with an empty map.
			Map<String, String> transformedMap = new HashMap<>();
			Map<String, Object> fromAdditionalInformation = from.getAdditionalInformation();
			if (MapUtils.isNotEmpty(fromAdditionalInformation)) {
				fromAdditionalInformation.forEach((key, value) -> {
					transformedMap.put(key, value.toString());
				});
			}
			ol.setAdditionalInformation(transformedMap);

			return to;
		}

		throw new NotImplementedException();
	}

	@Override
	public ProviderDetailsDto getProvider() {
		// Returns null when the properties or the configured users provider are missing.
		if (olOauthProperties != null && olOauthProperties.getUsersProvider() != null) {
			return ProviderDetailsDto.builder().readOnly(olOauthProperties.getUsersProvider().isReadOnly())
					.name(olOauthProperties.getUsersProvider().name()).build();
		}
		return null;
	}

	public OLOauthProperties getOlOauthProperties() {
		return olOauthProperties;
	}

	public PasswordEncoder getPasswordEncoder() {
		return passwordEncoder;
	}

	public Oauth2ContextUtility getOauth2ContextUtility() {
		return oauth2ContextUtility;
	}

	public List<UserServiceListener> getListeners() {
		return listeners;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setOlOauthProperties(OLOauthProperties olOauthProperties) {
		this.olOauthProperties = olOauthProperties;
	}

	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}

	public void setOauth2ContextUtility(Oauth2ContextUtility oauth2ContextUtility) {
		this.oauth2ContextUtility = oauth2ContextUtility;
	}

	public void setListeners(List<UserServiceListener> listeners) {
		this.listeners = listeners;
	}

	public void setUserInstanceClass(Class<?> userInstanceClass) {
		this.userInstanceClass = userInstanceClass;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

}
