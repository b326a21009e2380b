package com.meltatra.xslui.xslutil;

/**
 * Thrown when an XML document cannot be parsed, copied or dumped.
 */
public class XMLProcessingException extends Exception {
    /**
     * @param message  the description of the failure
     */
    public XMLProcessingException(String message) {
        super(message);
    }
}
