/*
 * Carries one session bean id string, which stays null until setSessionBeanId is called.
 */
package org.obnelor.oauth.models.properties;

public class OLSessionProperties {

	private String sessionBeanId;

	public String getSessionBeanId() {
		return sessionBeanId;
	}

	public void setSessionBeanId(String sessionBeanId) {
		this.sessionBeanId = sessionBeanId;
	}
}
