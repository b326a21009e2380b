package com.meltatra.xslui.xslutil;

import org.w3c.dom.Document;

/**
 * Cache of stylesheets, used by XSLProcessor to resolve the xsl:include
 * and xsl:import elements of a stylesheet.
 */
public interface XSLIncludeResolver {
    /**
     * Returns the stylesheet named by an include.
     *
     * @param href  the href attribute of the include, as written
     * @return      the included stylesheet
     * @exception XSLProcessingException if the stylesheet is not available
     */
    Document getXSLInclude(String href) throws XSLProcessingException;
}
