package com.meltatra.xslui.tools;

/**
 * String helpers.
 */
public class StringUtils
{
    /**
     * Replaces every occurrence of a substring.
     * @param original the string to change
     * @param from the substring to replace
     * @param to the replacement
     * @return the string with every occurrence of from replaced by to
     */
    public static String replaceSubstring(String original, String from, String to)
    {
	StringBuffer sb = new StringBuffer(original.length());
	int start = 0;
	int found = original.indexOf(from);
	while (found != -1) {
	    sb.append(original.substring(start, found)).append(to);
	    start = found + from.length();
	    found = original.indexOf(from, start);
	}
	sb.append(original.substring(start));
	return sb.toString();
    }
}
