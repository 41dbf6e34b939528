/*
 * Authenticates users by binding to an LDAP directory, using connection settings from the OAuth
 * properties. The provider is built in a fixed order: first the context source, then a bind
 * authenticator over it, then the provider with a details mapper.
 * extractDetailsFromSecurityContext builds a descriptor from the current principal. It handles
 * principals of the module's own details type as well as Spring LDAP user details. Every
 * user-store operation throws NotImplementedException, so this service authenticates but cannot
 * manage users.
 */
package org.obnelor.oauth.services.user;

import java.util.List;

import javax.annotation.PostConstruct;

import org.obnelor.core.auth.dto.UserSearchRequest;
import org.obnelor.core.auth.user.AbstractOLOauthUserDetails;
import org.obnelor.core.auth.user.LdapOauthUserDetails;
import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.core.auth.user.OauthUserDetailsDescriptor;
import org.obnelor.core.exceptions.NotImplementedException;
import org.obnelor.oauth.mappers.OauthLdapUserDetailsMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.LdapUserDetails;

public class LdapOauthUserService extends AbstractOauthUserService<LdapOauthUserDetails> {

    private static final Logger logger = LoggerFactory.getLogger( LdapOauthUserService.class );

    /**
     * Replaces the inherited init with a no-op while keeping it as the post-construct hook.
     */
    @PostConstruct
    @Override
    public void init() {}

    @Override
    public AuthenticationProvider initAuthenticationProvider() throws Exception {
        var ldapProperties = olOauthProperties.getLdapProperties();

        var contextSource = new LdapContextSource();
        contextSource.setUrl(ldapProperties.getUrl());
        contextSource.setBase(ldapProperties.getBase());
        contextSource.setUserDn(ldapProperties.getUserDn());
        contextSource.setPassword(ldapProperties.getPassword());
        // These objects are created by hand rather than as Spring beans, so afterPropertiesSet is
        // called explicitly once all setters have run.
        contextSource.afterPropertiesSet();

        var authenticator = new BindAuthenticator(contextSource);
        // Each pattern has {0} replaced by the login name to form the DN used for the bind, as in
        // "uid={0},ou=people".
        authenticator.setUserDnPatterns(ldapProperties.getUserDnPatterns());
        authenticator.afterPropertiesSet();

        LdapAuthenticationProvider provider = new LdapAuthenticationProvider(authenticator);
        // The mapper decides what principal object ends up in the successful authentication.
        provider.setUserDetailsContextMapper(new OauthLdapUserDetailsMapper());

        return provider;
    }

    @Override
    public OauthUserDetailsDescriptor extractDetailsFromSecurityContext() {
        Object principal = super.getUserPrincipal();

        // Starts empty, so the LDAP branch fills in only the username.
        OauthUserDetailsDescriptor descriptor = new OauthUserDetailsDescriptor();

        if(principal instanceof AbstractOLOauthUserDetails){
            logger.debug("Oauth user principal is AbstractOLOauthUserDetails");
            // Principals of the module's own type reuse the inherited descriptor builder and
            // discard the empty one.
            descriptor = super.getDescriptorFromPrincipal((AbstractOLOauthUserDetails) principal);
        }else if(principal instanceof LdapUserDetails){
            logger.debug("Oauth user principal is LdapOauthUserDetails");
            LdapUserDetails ldapUserDetails = (LdapUserDetails) principal;

            // TODO: implement more detailed descriptor extraction by ldapUserDetails content
            descriptor.setUsername(ldapUserDetails.getUsername());
        }else{
            // Unknown principal types are logged and produce null rather than an empty descriptor.
            logger.error(String.format("Oauth user principal '%s' is an unknown type", principal.getClass().getSimpleName()));
            return null;
        }

        return descriptor;
    }

    /**
     * Creating users is not supported, like every other store method below.
     */
    @Override
    public LdapOauthUserDetails create(OLOauthUserDetails oauthUser) {
        throw new NotImplementedException();
    }

    @Override
    public LdapOauthUserDetails getByUsername(String username) {
        throw new NotImplementedException();
    }

    @Override
    public LdapOauthUserDetails update(String userName, OLOauthUserDetails oauthUser) {
        throw new NotImplementedException();
    }

    @Override
    public void delete(OLOauthUserDetails oauthUser) {
        throw new NotImplementedException();
    }

    @Override
    public List<LdapOauthUserDetails> getAll() {
        throw new NotImplementedException();
    }

    /**
     * Authorities cannot be added here; roles come only from what the LDAP mapper produces.
     */
    @Override
    public LdapOauthUserDetails addAuthorities(String username, String... authority) {
        throw new NotImplementedException();
    }

    @Override
    protected LdapOauthUserDetails requireCorrectInstance(OLOauthUserDetails user) {
        throw new NotImplementedException();
    }

    @Override
    protected LdapOauthUserDetails convert(OLOauthUserDetails user) {
        throw new NotImplementedException();
    }

    @Override
    protected LdapOauthUserDetails silentSave(LdapOauthUserDetails user) {
        throw new NotImplementedException();
    }

    @Override
    protected LdapOauthUserDetails instantiate(OLOauthUserDetails user) {
        throw new NotImplementedException();
    }

    /**
     * Throwing here means this service cannot act as a username lookup for other authentication
     * paths.
     */
    @Override
    public OLOauthUserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        throw new NotImplementedException();
    }

    public List<LdapOauthUserDetails> find(String value) {
        throw new NotImplementedException();
    }
    
    @Override
	public List<LdapOauthUserDetails> find(UserSearchRequest request) {
    	throw new NotImplementedException();
    }
}
