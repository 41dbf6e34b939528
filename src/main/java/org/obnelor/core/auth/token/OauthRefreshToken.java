/*
 * Declares the refresh-token table as an entity of the ol persistence unit, keyed by token id,
 * with the token and its authentication stored as binary large objects.
 */
package org.obnelor.core.auth.token;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The table JdbcTokenStore keeps refresh tokens in.
 */
@Entity
@Table(name = "oauth_refresh_token")
public class OauthRefreshToken {

	@Id
	@Column(name = "token_id", length = 256)
	private String tokenId;
	@Lob
	@Column(name = "token")
	private byte[] token;
	@Lob
	@Column(name = "authentication")
	private byte[] authentication;
}
