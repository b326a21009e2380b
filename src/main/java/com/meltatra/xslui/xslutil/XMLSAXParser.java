package com.meltatra.xslui.xslutil;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML files with SAX, sending the events to a handler.
 */
public class XMLSAXParser {
    /**
     * @param handler       handler receiving the SAX events
     * @param errorHandler  log handler for the parser messages, or null to
     *                      let the handler receive them
     */
    public XMLSAXParser(DefaultHandler handler, XSLXMLLogHandler errorHandler) {
        _handler = handler;
        _errorHandler = errorHandler;
    }

    /**
     * Parses the given XML file.
     *
     * @param file  the XML file
     * @exception XMLProcessingException if the parse fails
     */
    public void parse(File file) throws XMLProcessingException {
        try {
            XMLReader reader = _parserFactory.newSAXParser().getXMLReader();
            reader.setContentHandler(_handler);
            if (_errorHandler != null) {
                reader.setErrorHandler(new XMLErrorHandler(_errorHandler));
            }
            else {
                reader.setErrorHandler(_handler);
            }
            reader.parse(new InputSource(file.toURI().toString()));
        }
        catch (SAXException se) {
            throw new XMLProcessingException("parsing " + file + " failed: " +
                                             se.getMessage());
        }
        catch (IOException ioe) {
            throw new XMLProcessingException("parsing " + file + " failed: " +
                                             ioe.getMessage());
        }
        catch (ParserConfigurationException pce) {
            throw new XMLProcessingException("XMLSAXParser: " +
                                             pce.getMessage());
        }
    }

    private DefaultHandler _handler = null;
    private XSLXMLLogHandler _errorHandler = null;

    private static SAXParserFactory _parserFactory = SAXParserFactory.newInstance();
}
