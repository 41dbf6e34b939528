/*
 * Declares the access-token table as a JPA entity in the token package, which puts it in the ol
 * persistence unit.
 */
package org.obnelor.core.auth.token;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The table JdbcTokenStore keeps access tokens in.
 */
@Entity
@Table(name = "oauth_access_token")
public class OauthAccessToken {

	/**
	 * Keyed by authentication id, so one authentication has at most one access-token row.
	 */
	@Id
	@Column(name = "authentication_id", length = 256)
	private String authenticationId;
	@Column(name = "token_id", length = 256)
	private String tokenId;
	/**
	 * Both the token and authentication columns hold binary large objects, not readable text.
	 */
	@Lob
	@Column(name = "token")
	private byte[] token;
	@Column(name = "user_name", length = 256)
	private String userName;
	@Column(name = "client_id", length = 256)
	private String clientId;
	@Lob
	@Column(name = "authentication")
	private byte[] authentication;
	@Column(name = "refresh_token", length = 256)
	private String refreshToken;
}
