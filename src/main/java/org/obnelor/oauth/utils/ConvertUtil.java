/*
 * Converts Spring Security authorities and string sets into lists of strings, passing a null input
 * through as null.
 */
package org.obnelor.oauth.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;

public class ConvertUtil {

	public static List<String> list(Collection<? extends GrantedAuthority> authorities){
		if(authorities==null){
			return null;
		} else {
			// Each authority becomes its getAuthority() string, in the collection's iteration
			// order.
			return authorities.stream().map(a->a.getAuthority()).collect(Collectors.toList());
		}
	}

	public static List<String> list(Set<String> set){
		if(set==null){
			return null;
		} else {
			return new ArrayList<String>(set);
		}
	}

}
