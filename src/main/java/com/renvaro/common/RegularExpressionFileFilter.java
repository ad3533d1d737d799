/*
 * Accepts a file when its name, not its full path, contains a match for a case-insensitive regular
 * expression. Compiled patterns are cached in a static map shared by all instances, so filters
 * built from the same text reuse one Pattern.
 */
package com.renvaro.common;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularExpressionFileFilter implements FileFilter {
	private static ConcurrentHashMap<String, Pattern> _patterns = new ConcurrentHashMap<String, Pattern>();
	private static Object _lock = new Object();

	private Pattern getPattern(String pattern) {
		if (!_patterns.containsKey(pattern)) {
			// The check is repeated under the lock so that concurrent first uses of one expression
			// compile it only once.
			synchronized (_lock) {
				if (!_patterns.containsKey(pattern)) {
					_patterns.put(pattern, Pattern.compile(pattern,
							Pattern.CASE_INSENSITIVE));
				}
			}
		}

		return _patterns.get(pattern);
	}

	private Pattern _pattern;

	public RegularExpressionFileFilter(String pattern) {
		_pattern = getPattern(pattern);
	}

	@Override
	public boolean accept(File pathname) {
		Matcher matcher = _pattern.matcher(pathname.getName());
		return matcher.find();
	}
}
