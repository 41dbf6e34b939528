/*
 * Marks a method whose calls the access-token aspect serializes per authentication; runtime
 * retention lets the pointcut match it.
 */
package org.obnelor.oauth.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface AccessTokenLock {

}
