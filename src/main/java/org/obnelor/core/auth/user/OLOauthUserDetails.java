package org.obnelor.core.auth.user;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetails;

public interface OLOauthUserDetails extends UserDetails {

	/**
	 * The user's roles, changed in place by the services.
	 */
	List<String> getRoles();

	String getName();

	boolean isInitial();

	Map<String, Object> getAdditionalInformation();
}
