package com.meltatra.xslui.xslutil;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parser error handler that writes warnings to a log handler and stops
 * the parse on errors.
 */
public class XMLErrorHandler implements ErrorHandler {
    /**
     * @param logHandler  Log handler to write messages to.
     */
    public XMLErrorHandler(XSLXMLLogHandler logHandler) {
        _logHandler = logHandler;
    }

    /** Extract the informative part from the parse exception */
    private String getParseExceptionInfo(SAXParseException spe) {
        String info = spe.getMessage();
        if (spe.getSystemId() != null) {
            info = spe.getSystemId() + ": " + info;
        }
        if (spe.getLineNumber() > 0) {
            info = info + "(line = " + spe.getLineNumber() + ")";
        }
        return info;
    }

    /**
     * Logs the warning; the parse goes on.
     */
    public void warning(SAXParseException spe) throws SAXException {
        _logHandler.error("Warning: " + getParseExceptionInfo(spe));
    }

    /**
     * Stops the parse with the error information.
     */
    public void error(SAXParseException spe) throws SAXException {
        throw new SAXException("Error: " + getParseExceptionInfo(spe));
    }

    /**
     * Stops the parse with the error information.
     */
    public void fatalError(SAXParseException spe) throws SAXException {
        throw new SAXException("Fatal Error: " + getParseExceptionInfo(spe));
    }

    /** logger for this handler */
    private XSLXMLLogHandler _logHandler = null;
}
