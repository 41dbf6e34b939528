/*
 * Runs methods marked with the lock annotation one at a time per authentication. The around advice
 * derives a key from a leading OAuth2Authentication argument, takes the reentrant lock kept for
 * that key in a shared map, runs the method and then releases the lock. Calls whose first argument
 * is not an OAuth2Authentication get a null key and run without any lock.
 */
package org.obnelor.oauth.aop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.obnelor.core.exceptions.OpenLegacyRuntimeException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthenticationKeyGenerator;

@Aspect
public class AccessTokenInterceptor {

	private AuthenticationKeyGenerator authenticationKeyGenerator;

	public AccessTokenInterceptor(AuthenticationKeyGenerator authenticationKeyGenerator) {
		this.authenticationKeyGenerator = authenticationKeyGenerator;
	}

	/**
	 * A lock is created the first time its key is seen and stays in the map afterwards; nothing in
	 * this class removes entries.
	 */
	private Map<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

	@Around(value = "@annotation(org.obnelor.oauth.aop.AccessTokenLock)")
	public Object intercept(ProceedingJoinPoint joinPoint) throws Throwable {
		String key = getKey(joinPoint.getArgs());
		try {
			// The lock is taken inside the try so the finally always releases it. Checked
			// exceptions from the call reach the caller wrapped in OpenLegacyRuntimeException,
			// unchecked ones as thrown.
			lock(key);
			return joinPoint.proceed();
		} catch (Exception e) {
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new OpenLegacyRuntimeException(e);
		} finally {
			unlock(key);
		}
	}

	/**
	 * A null result means no locking. Otherwise the key generator's key is used, so calls whose
	 * authentications map to the same key share one lock.
	 */
	private String getKey(Object[] args) {
		if (args == null || args.length == 0) {
			return null;
		}

		if (!OAuth2Authentication.class.isInstance(args[0])) {
			return null;
		}
		return authenticationKeyGenerator.extractKey((OAuth2Authentication)args[0]);
	}

	private void lock(String key) {
		if (key == null) {
			return;
		}
		// Synchronizing on the map makes the check and put one step, so two threads meeting a new
		// key cannot each install a different lock.
		synchronized (locks) {
			if (!locks.containsKey(key)) {
				locks.put(key, new ReentrantLock());
			}
		}
		// The lock is acquired outside the synchronized block, so a thread waiting on one key does
		// not hold up threads working with other keys.
		locks.get(key).lock();
	}

	private void unlock(String key) {
		if (key == null) {
			return;
		}
		if (locks.containsKey(key)) {
			locks.get(key).unlock();
		}
	}
}
