// Stand-in for the media server's StringUtils: only what the module calls.
package com.lanteza.util;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
