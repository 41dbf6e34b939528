/*
 * Issues OAuth2 access tokens exactly as Spring's DefaultTokenServices does, adding only the
 * AccessTokenLock marker and a transaction around createAccessToken.
 */
package org.obnelor.oauth.services.token;

import org.obnelor.oauth.aop.AccessTokenLock;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.transaction.annotation.Transactional;

public class OpenLegacyTokenService extends DefaultTokenServices {

	/**
	 * Both annotations take effect only when the call goes through a Spring proxy.
	 */
	@Override
	@AccessTokenLock
	@Transactional
	public OAuth2AccessToken createAccessToken(OAuth2Authentication authentication) throws AuthenticationException {
		return super.createAccessToken(authentication);
	}

}
