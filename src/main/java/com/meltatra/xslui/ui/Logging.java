package com.meltatra.xslui.ui;

/**
 * Error log, written to standard error.
 */
public class Logging
{
    /**
     * Logs an error.
     * @param level the level of the error
     * @param message the message
     */
    public static void error(int level, String message)
    {
        System.err.println("ERROR(" + level + "): " + message);
    }
}
