package org.obnelor.core.auth.user;

/**
 * Told of the changes a user service makes.
 */
public interface UserServiceListener {

	default void add(OLOauthUserDetails userDetails) {
	}

	default void update(OLOauthUserDetails oldUserDetails, OLOauthUserDetails newUserDetails) {
	}

	default void delete(OLOauthUserDetails userDetails) {
	}
}
