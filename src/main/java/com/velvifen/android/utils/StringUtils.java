/*
 * Tells whether a string is null, empty or whitespace only.
 */
package com.velvifen.android.utils;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * null、空串或只含空白时为 true
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
