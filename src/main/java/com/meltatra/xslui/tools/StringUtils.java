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
	return original.replace(from, to);
    }
}
