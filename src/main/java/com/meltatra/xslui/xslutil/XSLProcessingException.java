package com.meltatra.xslui.xslutil;

/**
 * Thrown when a stylesheet cannot be compiled or applied, or when an
 * XPath expression cannot be evaluated.
 */
public class XSLProcessingException extends Exception {
    /**
     * @param message  the description of the failure
     */
    public XSLProcessingException(String message) {
        super(message);
    }
}
