/*
 * Implements OauthService over configuration properties, the user and client services, and a
 * TokenStore. Logout finds the access token behind an OAuth2Authentication and first runs the
 * pre-revoke hooks on the client and user services. It then removes the refresh token and the
 * access token from the store. The remaining members expose the injected collaborators and the
 * configured ignored paths.
 */
package org.obnelor.oauth.services;

import java.util.List;

import org.obnelor.core.auth.OauthService;
import org.obnelor.core.auth.client.OauthClientService;
import org.obnelor.core.auth.user.OauthUserService;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.security.oauth2.provider.token.TokenStore;

public class DefaultOauthService implements OauthService {

    private final OLOauthProperties oauth2Properties;

    private final OauthUserService oauthUserService;

    private final OauthClientService oauthClientService;

    private final TokenStore tokenStore;

    @Override
    public String[] getIgnoring() {
        List<String> ignoring = oauth2Properties.getIgnoring();
        // Copies the configured list into a String array in the same order.
        return ignoring.toArray(new String[ignoring.size()]);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void logout(OAuth2Authentication oAuth2Authentication) {
        // Assumes the authentication details are OAuth2AuthenticationDetails; the token value is
        // read from them.
        OAuth2AuthenticationDetails details = (OAuth2AuthenticationDetails) oAuth2Authentication.getDetails();
        OAuth2AccessToken accessToken = tokenStore.readAccessToken(details.getTokenValue());
        // If the token is no longer in the store, logout does nothing: no hooks run and nothing is
        // removed.
        if (accessToken == null) {
            return;
        }
        // The hooks run before any token is removed. The client hook always runs; the user hook
        // runs only when there is a user authentication, which is absent for a client-only token.
        oauthClientService.preRevokeActions(oAuth2Authentication.getOAuth2Request().getClientId());
        if (oAuth2Authentication.getUserAuthentication() != null) {
            oauthUserService.preRevokeActions(oAuth2Authentication.getUserAuthentication().getName());
        }
        // The refresh token is removed before the access token, and only when the access token has
        // one.
        if (accessToken.getRefreshToken() != null) {
            tokenStore.removeRefreshToken(accessToken.getRefreshToken());
        }
        tokenStore.removeAccessToken(accessToken);
    }

    public OLOauthProperties getOauth2Properties() {
        return oauth2Properties;
    }

    @Override
    public OauthUserService getOauthUserService() {
        return oauthUserService;
    }

    @Override
    public OauthClientService getOauthClientService() {
        return oauthClientService;
    }

    public TokenStore getTokenStore() {
        return tokenStore;
    }

    public DefaultOauthService(OLOauthProperties oauth2Properties,
                               OauthUserService oauthUserService,
                               OauthClientService oauthClientService,
                               TokenStore tokenStore) {
        this.oauth2Properties = oauth2Properties;
        this.oauthUserService = oauthUserService;
        this.oauthClientService = oauthClientService;
        this.tokenStore = tokenStore;
    }

}
