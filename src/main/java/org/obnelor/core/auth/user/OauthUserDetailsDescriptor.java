/*
 * Reduces a user to username and display name, leaving out the password, roles and flags.
 */
package org.obnelor.core.auth.user;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OauthUserDetailsDescriptor {

	private String username;
	private String name;
}
