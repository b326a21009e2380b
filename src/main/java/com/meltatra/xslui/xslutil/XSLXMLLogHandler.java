package com.meltatra.xslui.xslutil;

/**
 * Log handler given by the caller to XSLProcessor, XMLTranslator and
 * XMLDOMBuilder; parser and stylesheet messages are written through it.
 */
public interface XSLXMLLogHandler {
    /**
     * Logs a message.
     *
     * @param message  the message to log
     */
    void error(String message);
}
