/*
 * The Boolean fields are objects, so null means that flag is left out of the search.
 */
package org.obnelor.core.auth.dto;

import lombok.Data;

/**
 * Every field given must match.
 */
@Data
public class UserSearchRequest {

	private String userName;
	private String name;
	private String authority;
	private Boolean expired;
	private Boolean enabled;
	private Boolean expiredCredentials;
	private Boolean locked;
}
