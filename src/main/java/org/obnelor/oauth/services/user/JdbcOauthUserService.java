/*
 * Stores OAuth users through a DAO and searches them with JPA criteria specifications when a
 * specification executor is available. Input users are turned into JdbcOauthUserDetails entities
 * before they are saved. Create encodes the password, converts the user, stamps both timestamps,
 * saves it and then notifies listeners. Delete removes the user and then notifies listeners. The
 * free-text search ORs its predicates, while the request search ANDs them.
 */
package org.obnelor.oauth.services.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.obnelor.core.auth.dto.UserSearchRequest;
import org.obnelor.core.auth.user.JdbcOauthUserDetails;
import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.oauth.providers.OLDefaultAuthenticationProvider;
import org.obnelor.oauth.repositories.user.UserDetailsDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

public class JdbcOauthUserService extends AbstractOauthUserService<JdbcOauthUserDetails> {

	private static final Logger log = LoggerFactory.getLogger(JdbcOauthUserService.class);

	/**
	 * In String.format "%%" yields a literal percent sign, so formatting "ABC" gives "%ABC%", a
	 * contains-match for LIKE.
	 */
	private static final String LIKE = "%%%s%%";
	
	@Autowired
	private UserDetailsDao                  userDetailsDao;

	/**
	 * Optional: with no executor bean present, both find methods return an empty list instead of
	 * querying.
	 */
	@Autowired(required = false)
	private JpaSpecificationExecutor<JdbcOauthUserDetails> executor;

	@Override
	public AuthenticationProvider initAuthenticationProvider() throws Exception {
		return new OLDefaultAuthenticationProvider(this, passwordEncoder);
	}

	@Override
	@Transactional
	public JdbcOauthUserDetails create(OLOauthUserDetails oauthUser) {
		// The password is encoded before conversion, so the entity built here is made from the
		// encoded input.
		JdbcOauthUserDetails entity = requireSingle(convert(encodePassword(oauthUser)));
		entity.setCreatedAt(new Date());
		entity.setModifiedAt(new Date());
		// Listeners receive the entity returned by save rather than the pre-save instance.
		JdbcOauthUserDetails result = userDetailsDao.save(entity);
		listeners.forEach(listener -> listener.add(result));
		return result;
	}

	@Override
	public JdbcOauthUserDetails getByUsername(String username) throws UsernameNotFoundException {
		// Nothing is thrown here despite the signature; a missing user yields whatever the DAO
		// lookup returns.
		return userDetailsDao.findOneByUsername(username);
	}

	@Override
	@Transactional
	public JdbcOauthUserDetails update(String userName, OLOauthUserDetails oauthUser) {
		var converted = convert(oauthUser, userName);
		// Only the modification time is refreshed; the converted copy is then handed to the
		// inherited update.
		converted.setModifiedAt(new Date());
		return super.update(userName, converted);
	}

	@Override
	@Transactional
	public void delete(OLOauthUserDetails oauthUser) {
		userDetailsDao.delete(requireCorrectInstance(oauthUser));
		// Listeners get the caller's original object, not the instance produced by
		// requireCorrectInstance.
		listeners.forEach(listener -> listener.delete(oauthUser));
	}

	@Override
	public List<JdbcOauthUserDetails> getAll() {
		// findAll returns an Iterable, so it is streamed sequentially and copied into a List.
		return StreamSupport.stream(userDetailsDao.findAll().spliterator(), false).collect(Collectors.toList());
	}
	
	public List<JdbcOauthUserDetails> find(String value) {
		if (executor == null) {
			return Collections.emptyList();
		}
		return executor.findAll((root, query, builder) -> {
			List<Predicate> predicates = new ArrayList<Predicate>();
			if (!StringUtils.isEmpty(value)) {
				// '@' and '.' are prefixed with '!', the escape character passed to like, so they
				// match literally; "a.b" becomes "%A!.B%" after formatting and upper-casing.
				String search = value.replace("@", "!@").replace(".", "!."); // JPA escape symbol is !
		         predicates.add(builder.like(builder.upper(root.get("username")), String.format(LIKE, search.toUpperCase()), '!'));
		         predicates.add(builder.like(builder.upper(root.get("name")), String.format(LIKE, search.toUpperCase()), '!'));
		         // The same text is also matched against the joined roles, so a user matches if
		         // username, name or any role contains it.
		         predicates.add(builder.like(builder.upper(root.join("roles")), String.format(LIKE, search.toUpperCase()), '!'));
				return builder.or(predicates.toArray(new Predicate[predicates.size()]));
			}
			// A null specification predicate means no restriction, so an empty or null value
			// returns every user.
			return null;
		});
	}

	@Override
	public List<JdbcOauthUserDetails> find(UserSearchRequest request) {
		// A null request returns an empty list, unlike an empty value in the free-text search.
		if (executor == null || request == null) {
			return Collections.emptyList();
		}
		return executor.findAll((root, query, builder) -> {
			List<Predicate> predicates = new ArrayList<Predicate>();
			if (StringUtils.isNotBlank(request.getUserName())) {
				String search = request.getUserName().replace("@", "!@").replace(".", "!."); // JPA escape symbol is !
				predicates.add(builder.like(builder.upper(root.get("username")), String.format(LIKE, search.toUpperCase()), '!'));
			}
			if (StringUtils.isNotBlank(request.getName())) {
				String search = request.getName().replace("@", "!@").replace(".", "!."); // JPA escape symbol is !
				predicates.add(builder.like(builder.upper(root.get("name")), String.format(LIKE, search.toUpperCase()), '!'));
			}
			if (StringUtils.isNotBlank(request.getAuthority())) {
				// The authority text is upper-cased but not escaped, so '@' and '.' pass through
				// as typed.
				predicates.add(builder.like(builder.upper(root.join("roles")), String.format(LIKE, request.getAuthority().toUpperCase()), '!'));
			}
			if (request.getLocked() != null) {
				// The request flags are the negation of the stored fields: locked=true matches
				// accountNonLocked=false, and the same holds for the two expiry flags below.
				predicates.add(builder.equal(root.get("accountNonLocked"), !request.getLocked()));
			}
			if (request.getExpiredCredentials() != null) {
				predicates.add(builder.equal(root.get("credentialsNonExpired"), !request.getExpiredCredentials()));
			}
			if (request.getExpired() != null) {
				predicates.add(builder.equal(root.get("accountNonExpired"), !request.getExpired()));
			}
			if (request.getEnabled() != null) {
				// Enabled is compared directly because the stored field has the same sense as the
				// request flag.
				predicates.add(builder.equal(root.get("enabled"), request.getEnabled()));
			}
			// An AND of zero predicates is always true, so a request with no criteria set returns
			// every user.
			return builder.and(predicates.toArray(new Predicate[predicates.size()]));
		});
	}

	@Override
	@Transactional
	protected JdbcOauthUserDetails silentSave(JdbcOauthUserDetails user) {
		// Only saves: no timestamps are set and no listeners are notified, unlike create.
		return userDetailsDao.save(user);
	}

	@Override
	protected JdbcOauthUserDetails instantiate(OLOauthUserDetails user) {
		return new JdbcOauthUserDetails(user);
	}

}
