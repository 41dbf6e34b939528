package org.obnelor.utils;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

public class ProxyUtil {

	/**
	 * The object behind a Spring AOP proxy, else the object itself.
	 */
	public static Object getTargetObject(Object object) throws Exception {
		while (AopUtils.isAopProxy(object) && object instanceof Advised) {
			object = ((Advised) object).getTargetSource().getTarget();
		}
		return object;
	}
}
