package com.meltatra.xslui.xslutil;

import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath helpers.
 */
public class XPathTools {
    /**
     * Adds the nodes that an XPath expression selects from a context node
     * to a list, in document order.
     *
     * @param context  the context node
     * @param xpath    the XPath expression
     * @param found    the list the selected nodes are added to
     * @exception XSLProcessingException if the expression is invalid
     */
    public static void getNodesByXPath(Node context, String xpath, ArrayList found)
                throws XSLProcessingException {
        NodeList nodes = null;
        try {
            nodes = (NodeList) XPathFactory.newInstance().newXPath()
                        .evaluate(xpath, context, XPathConstants.NODESET);
        }
        catch (XPathExpressionException xpe) {
            throw new XSLProcessingException("XPath " + xpath + " failed: " +
                                             xpe.getMessage());
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add(nodes.item(i));
        }
    }
}
