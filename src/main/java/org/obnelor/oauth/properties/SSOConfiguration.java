/*
 * Binds SSO login settings under ol.oauth2.sso: a login path and the request parameter names for
 * username and password, each with a default. When the bean factory is injected, it fetches Spring
 * Boot's ConfigurationPropertiesBindingPostProcessor and runs that processor's pre-initialisation
 * step on this instance. The properties are therefore bound as soon as the factory is set, and the
 * getters return bound values from then on.
 */
package org.obnelor.oauth.properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConfigurationPropertiesBindingPostProcessor;

@ConfigurationProperties("ol.oauth2.sso")
public class SSOConfiguration implements BeanFactoryAware {

    /**
     * Three fixed paths that do not change with the configured loginPath; the default loginPath is
     * one of them.
     */
    public static String[] REQUIRED_PATHS = new String[]{
            "/login",
            "/oauth/authorize",
            "/oauth/login"
    };

    private String loginPath = "/oauth/login";
    private String userParameter = "username";
    private String passwordParameter = "password";

    /**
     * getBean throws a BeansException if no binding post-processor bean exists; the simple class
     * name is passed as the bean name.
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        ConfigurationPropertiesBindingPostProcessor bean =
                beanFactory.getBean(ConfigurationPropertiesBindingPostProcessor.class);
        bean.postProcessBeforeInitialization(this, this.getClass()
                                                       .getSimpleName());
    }

    public String getLoginPath() {
        return loginPath;
    }

    public String getUserParameter() {
        return userParameter;
    }

    public String getPasswordParameter() {
        return passwordParameter;
    }

    public void setLoginPath(String loginPath) {
        this.loginPath = loginPath;
    }

    public void setUserParameter(String userParameter) {
        this.userParameter = userParameter;
    }

    public void setPasswordParameter(String passwordParameter) {
        this.passwordParameter = passwordParameter;
    }
}
