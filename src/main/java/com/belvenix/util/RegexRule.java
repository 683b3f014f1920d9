package com.belvenix.util;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * One rule of the form <code>action:#perl5-regex#</code>, e.g. <code>block:#\.bak$#</code>.
 * The character after the colon delimits the regex. The source names where the rule came from.
 */
public class RegexRule {

    private String text;
    private String source;
    private String action;
    private Pattern pattern;

    public RegexRule(String text, String source) throws MalformedPatternException {
        this.text = text;
        this.source = source;
        int colon = text.indexOf(':');
        String rest = colon < 0 ? "" : text.substring(colon + 1).trim();
        // Rejects an empty action (colon first), a missing colon, and a regex without a closing
        // delimiter.
        if (colon <= 0 || rest.length() < 2 || rest.lastIndexOf(rest.charAt(0)) == 0) {
            throw new MalformedPatternException("Rule is not of the form action:#regex#: " + text);
        }
        action = text.substring(0, colon).trim();
        // The last occurrence of the delimiter ends the regex, so "a:#x#y#" gives regex "x#y" and
        // anything after it is dropped: "a:#x#i" gives "x". A bad regex throws
        // MalformedPatternException.
        pattern = new Perl5Compiler().compile(rest.substring(1, rest.lastIndexOf(rest.charAt(0))));
    }

    public String getAction() {
        return action;
    }

    /** True when the regex matches somewhere in the path (anchor it with ^ and $ as needed). */
    public boolean match(String path) {
        // a Perl5Matcher keeps state, so each call gets its own
        return new Perl5Matcher().contains(path, pattern);
    }

    public String toString() {
        return text + " (from " + source + ")";
    }
}
