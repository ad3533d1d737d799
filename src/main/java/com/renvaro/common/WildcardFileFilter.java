/*
 * Compiles a wildcard into an anchored regular expression and leaves the matching to
 * RegularExpressionFileFilter.
 */
package com.renvaro.common;

import java.util.regex.Pattern;

/**
 * Accepts files whose whole name matches a wildcard pattern ('*' any run of characters, '?' one
 * character), ignoring case. For example "*.htmlform".
 */
public class WildcardFileFilter extends RegularExpressionFileFilter {
    public WildcardFileFilter(String wildcard) {
        super(toRegularExpression(wildcard));
    }

    private static String toRegularExpression(String wildcard) {
        // The ^ and $ anchors force a match of the whole name, so "*.htmlform" rejects a name that
        // has more text after the extension.
        StringBuilder regex = new StringBuilder("^");
        StringBuilder literal = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    // Literal runs are quoted so that characters such as '.' stay literal;
                    // "*.htmlform" becomes "^.*\Q.htmlform\E$".
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // An empty wildcard yields "^$", which matches only an empty name.
        return regex.append('$').toString();
    }
}
