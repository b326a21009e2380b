package com.meltatra.xslui.xslutil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Hooks called by XMLDOMBuilder.copyNode while it copies a document.
 * This class copies everything unchanged; subclasses override the hooks
 * they need.
 */
public class XMLDOMContentHandler {
    /**
     * Called before an element of the original document is copied.
     *
     * @param origNode  the original element
     * @return          true if the element and its subtree must not be copied
     */
    public boolean SkipElementHandler(Node origNode) {
        return false;
    }

    /**
     * Called once the copy of an element is created, before its
     * attributes and children are added.
     */
    public void preElementHandler(Element element, Document doc) {
    }

    /**
     * Called for each attribute copied.
     */
    public void attributeHandler(Attr attribute, Document doc) {
    }

    /**
     * Called once the copy of an element holds its attributes and children.
     */
    public void elementHandler(Element element, Document doc) {
    }
}
