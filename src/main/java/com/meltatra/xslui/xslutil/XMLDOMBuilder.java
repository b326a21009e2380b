package com.meltatra.xslui.xslutil;

import com.meltatra.xslui.tools.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Factory class for DOM Document creation. This class builds a DOM Document
 * object from a file or an input stream on an XML file using parse(). Or you
 * can copy an existing Document node with newDocument().
 * <BR>
 * <BR><PRE>
 *   Document thisDoc;
 *
 *   XMLDOMBuilder parser = new XMLDOMBuilder();
 *   String filename = request.getParameter("filename");
 *   //Build a DOM tree from an XML file
 *   thisDoc = parser.parse(filename);
 * </PRE><BR>
 */
public class XMLDOMBuilder {
    /**
     * Get a singleton instance of the class. This is a static method of the
     * class used when the caller needs to share the parser across methods
     */
    public synchronized static XMLDOMBuilder getInstance()
                throws XMLProcessingException {
            if (_domBuilder == null) {
            _domBuilder = new XMLDOMBuilder();
        }

        return _domBuilder;
    }


    /**
     * Get a singleton instance of the class. This is a static method of the
     * class used when the caller needs to share the parser across methods
     */
    public synchronized static XMLDOMBuilder
                getInstance(XSLXMLLogHandler errorHandler)
                throws XMLProcessingException {
        if (_domBuilderWithErrHandler == null) {
            _domBuilderWithErrHandler = new XMLDOMBuilder(errorHandler);
        }

        return _domBuilderWithErrHandler;
    }


    /**
     * Default Constructor.
     * Normally we would want to create our own
     * method that does the parsing and then initiate
     * the event callbacks. This will avoid sync
     * problems that might occur when 2 or more
     * threads simultaneously try to parse an
     * XML document.
     * @exception XMLProcessingException
     */
    public XMLDOMBuilder()  throws XMLProcessingException {
        //Now synchronized instance factory
        synchronized(_documentBuilderFactory)
        {
            try {
                _documentBuilder = _documentBuilderFactory.newDocumentBuilder();
            }
            catch (ParserConfigurationException pce) {
                throw new XMLProcessingException(
                    "XMLDOMBuilder: Couldn't get a Factory: " +
                    pce.getMessage());
            }
        }
    }


    /**
     * Constructor with Parser error handler
     * @param errorHandler
     * @exception XMLProcessingException
     */
    public XMLDOMBuilder(XSLXMLLogHandler errorHandler)
                            throws XMLProcessingException {
        //Now synchronized instance factory
        synchronized(_documentBuilderFactory)
        {
            try {
                _documentBuilder = _documentBuilderFactory.newDocumentBuilder();
            }
            catch (ParserConfigurationException pce) {
                throw new XMLProcessingException(
                                    "XMLDOMBuilder: Couldn't get a Factory: " +
                pce.getMessage());
            }
        }
        if (errorHandler != null) {
            _documentBuilder.setErrorHandler(new XMLErrorHandler(errorHandler));
        }

    }


    /**
     * Parses the given XML file
     * Returns an XML Document.
     * throws an XMLProcessingException if the parse fails
     *
     * @param  xmlFile                  A File object which points to the
     * XML file
     *
     * @param  stripWhiteSpaceNodes     Boolean indicating whether or not
     * to strip white space nodes from XML stream
     *
     * @return                          A Document object representing
     * the XML document
     * @exception XMLProcessingException
     */
    public Document parse(File xmlFile, boolean stripWhiteSpaceNodes)
                throws XMLProcessingException {
        Document xmlDoc = null;

        if (xmlFile == null) {
            throw new XMLProcessingException("File is null");
        }

        synchronized (_documentBuilder) {
            try {
                xmlDoc = _documentBuilder.parse(xmlFile);
            } catch (SAXException se) {
                throw new XMLProcessingException("parsing failed: " +
                                                        se.getMessage());
            } catch (IOException ioe) {
                throw new XMLProcessingException("parsing failed: " +
                                                        ioe.getMessage());
            }
        }

        if (stripWhiteSpaceNodes) {
            xmlDoc = (Document) stripWhiteSpaceNodes(xmlDoc);
        }

        return xmlDoc;
    } //end parse


    /**
     * Parses the given XML stream
     *
     * @param  inputStream              Stream with the XML file to be parsed
     * @param  stripWhiteSpaceNodes     Boolean indicating whether or not
     * to strip white space nodes from XML stream
     *
     * @return                          Returns an XML Document.
     * throws an XMLProcessingException if the parse fails.
     * @exception XMLProcessingException
     */
    public Document parse(InputStream inputStream, boolean stripWhiteSpaceNodes)
                        throws XMLProcessingException {
        Document xmlDoc = null;
        
        if (inputStream == null)
            throw new XMLProcessingException("InputStream is null");
                
        InputSource input = new InputSource(inputStream);
        synchronized (_documentBuilder) {
            try {
                xmlDoc = _documentBuilder.parse(input);
            } catch (SAXException se) {
                throw new XMLProcessingException("parsing failed: " + 
                    se.getMessage());
            } catch (IOException ioe) {
                throw new XMLProcessingException("parsing failed: " + 
                    ioe.getMessage());
            }
        }
        
        if (stripWhiteSpaceNodes)
            xmlDoc = (Document) stripWhiteSpaceNodes(xmlDoc);

        return xmlDoc;
    } //end parse
    
    /** Parses the given XML contained in a reader
     * Returns an XML Document.
     *
     * @param reader                    Reader which contains the XML data 
     * to be parsed.
     * 
     * @param  stripWhiteSpaceNodes     Boolean indicating whether or not
     * to strip white space nodes from XML stream.
     *
     * @return                          XML Document object containing the XML
     * document.
     * @exception XMLProcessingException if the parsing fails.
     */
    public Document parse(Reader reader, boolean stripWhiteSpaceNodes) 
                                            throws XMLProcessingException
    {
        Document xmlDoc = null;
        
        if (reader == null)
            throw new XMLProcessingException("Reader is null");
                
        InputSource input = new InputSource(reader);
        synchronized(_documentBuilder) {
            try {
                xmlDoc = _documentBuilder.parse(input);
            } catch (SAXException se) {
                throw new XMLProcessingException("parsing failed: " + 
                    se.getMessage());
            } catch (IOException ioe) {
                throw new XMLProcessingException("parsing failed: " + 
                    ioe.getMessage());
            }
        }

        if (stripWhiteSpaceNodes)
            xmlDoc = (Document) stripWhiteSpaceNodes(xmlDoc);
        
        return xmlDoc;
    } //end parse


    /**   
     * Parse the given XML File, stripping white space nodes
     *
     * @param  xmlFile         File object for the XML file to be parsed
     *
     * @return                 XML Document object encapsulating 
     * the XML file.
     * @exception XMLProcessingException if the parsing failed.
     */
    public Document parse(File xmlFile) throws XMLProcessingException {
        return parse(xmlFile, true);
    } //end parse


    /** Parses the XML given at the location represented by the path string.
     * @param path       String containing the file path
     * @param stripWhiteSpaceNodes     Boolean indicating whether or not
     * to strip white space nodes
     *
     * @return           XML Document object.
     * @exception XMLProcessingException if the path is null or empty or
     * the parsing failed.
     */
    public Document parse(String path, boolean stripWhiteSpaceNodes)
                                                throws XMLProcessingException
    {
        Document xmlDoc = null;
        File xmlFile = null;
        
        // test that the path is valid
        if (path == null) {
            throw new XMLProcessingException("path is null");
        }
        if (path.length() == 0) {
            throw new XMLProcessingException("path is empty");
        }
        // try to parse it as a file
        xmlFile = new File(path);
        xmlDoc = parse(xmlFile, stripWhiteSpaceNodes);
        
        if (xmlDoc == null) {
            throw new XMLProcessingException("Couldn't parse " + path);
        }
        
        if (stripWhiteSpaceNodes) {
            xmlDoc = (Document) stripWhiteSpaceNodes(xmlDoc);
        }

        return xmlDoc;
    }

    /** Parses the XML given at the location represented by the path string,
     * stripping white space nodes.
     * @param path       String containing the file path
     *
     * @return           Document     XML Document.
     * @exception XMLProcessingException if the parsing failed
     */
    public Document parse(String path) throws XMLProcessingException {
        return parse(path, true);
    } //end parse


    /** Creates an empty Document object.
     * The document created has no content.
     * @return                  Document object created
     */
    public Document newDocument() {
        Document doc = null;
        synchronized(_documentBuilder)
        {
            doc = _documentBuilder.newDocument();
        }
        return doc;
    } // end newDocument


    /** Copies a Document object into another object.
     * The document created has been copied from origDoc.
     * @param origDoc           Original Document object to be copied
     * @return                  Document object copied
     * @exception XMLProcessingException
     */
    public Document newDocument(Document origDoc)
                        throws XMLProcessingException {
        return (Document) copyNode(origDoc, null);
    } // end newDocument


    /** Copies a Document object into another object.
     *
     * The document created has been copied from origDoc. This methods
     * use the XMLDOMContentHandler to modify the copy if needed
     *
     * @param origDoc           Original Document object to be copied
     * @return                  Document object copied
     * @exception XMLProcessingException
     */
    public Document newDocument(Document origDoc,
                    XMLDOMContentHandler contentHandler)
                    throws XMLProcessingException {
        return (Document) copyNode(origDoc, null, contentHandler);
    } // end newDocument


    /** Copies step by step origNode in newDoc
     * This version is somehbow synchronized because it can be used by
     * multiple threads using the same Document instance in newDoc.
     *
     * @param  origNode         Original Node to be copied
     * @param  newDoc           Document instance for the current processing
     *
     * @return                  Node object copied
     * @exception XMLProcessingException
     */
    public Node copyNode(Node origNode, Document newDoc)
                throws XMLProcessingException {
        return copyNode(origNode, newDoc, null);
    }

    /** Copies step by step origNode in newDoc.
     * this methods use a ContentHandler to modifiy or use
     * the content of the original document.
     * This version is somehbow synchronized because it can be used by
     * multiple threads using the same Document instance in newDoc.
     *
     * @param  origNode         Original Node to be copied
     * @param  newDoc           Document instance for the current processing
     * @param  contentHandler   XMLDOMContentHandler object used for the process
     *
     * @return                  Node object copied
     * @exception XMLProcessingException
     */
    public Node copyNode(Node origNode, Document newDoc,
                                    XMLDOMContentHandler contentHandler)
                                    throws XMLProcessingException {
        Node newNode = null;
        if (origNode == null) {
            throw new XMLProcessingException("copyNode: origNode is null");
        }
        
        short origNodeType = origNode.getNodeType();
        if ((newDoc == null) && (origNodeType != Node.DOCUMENT_NODE)) {
            throw new XMLProcessingException("copyNode: newDoc is null");
        }
        
        String origNodeNSURI = origNode.getNamespaceURI();
        String origNodeName = origNode.getNodeName();
        String origNodeValue = origNode.getNodeValue();

        // Now, depending on the Node type, create an equivalent
        // XML element and enrich it with the attributes, children nodes etc.
        switch (origNode.getNodeType()) {
        case Node.ELEMENT_NODE:
            // Make sure the copy is needed
            if (contentHandler != null) {
                if (contentHandler.SkipElementHandler(origNode)) {
                    // 'origNode' node must not be copied, return a null Node
                    return null;
                }
            }
            
            // Create the Element Node    
            if (origNodeNSURI != null) {
                newNode = newDoc.createElementNS(origNodeNSURI, origNodeName);
            }
            else {
                newNode = newDoc.createElement(origNodeName);
            }
            // We've successfully created the element
            if (contentHandler != null) {
                contentHandler.preElementHandler((Element) newNode, newDoc);
            }

            // Add all the attributes
            NamedNodeMap nm = origNode.getAttributes();
            Node attrNode = null;
            for (int i = 0; i < nm.getLength(); i++) {
                attrNode = nm.item(i);
    
                Attr newAttr = null;
                String attrNodeNSURI = attrNode.getNamespaceURI();
                String attrNodeName = attrNode.getNodeName();
                String attrNodeValue = attrNode.getNodeValue();
                if (attrNodeNSURI != null) {
                    newAttr = newDoc.createAttributeNS(attrNodeNSURI,
                                                                attrNodeName);
                }
                else {
                    newAttr = newDoc.createAttribute(attrNodeName);
                }

                newAttr.setValue(attrNodeValue);
                ((Element)newNode).setAttributeNode(newAttr);
                if (contentHandler != null) {
                    contentHandler.attributeHandler(newAttr, newDoc);
                }
            }
            break;

        case Node.ATTRIBUTE_NODE:
            if (origNodeNSURI != null) {
                newNode = newDoc.createAttributeNS(origNodeNSURI, origNodeName);
            }
            else {
                newNode = newDoc.createAttribute(origNodeName);
            }

            ((Attr) newNode).setValue(origNodeValue);
            break;

        case Node.TEXT_NODE:
            newNode = newDoc.createTextNode(origNodeValue);
            break;

        case Node.PROCESSING_INSTRUCTION_NODE:
            ProcessingInstruction origPI = (ProcessingInstruction) origNode;
            newNode = newDoc.createProcessingInstruction(origPI.getTarget(),
                                                        origPI.getData());
            break;

        case Node.COMMENT_NODE:
            // Add a new Comment
            Comment origComment = (Comment) origNode;
            newNode = newDoc.createComment(origComment.getData());
            break;
            
        case Node.DOCUMENT_NODE:
            synchronized(_documentBuilder)
            {
                newDoc = _documentBuilder.newDocument();
                newNode = newDoc;
            }
            break;

        case Node.DOCUMENT_TYPE_NODE:
            DocumentType origDT = (DocumentType) origNode;
            DOMImplementation domImpl = null;
            synchronized(_documentBuilder)
            {
                domImpl = _documentBuilder.getDOMImplementation();
            }
            
            newNode = domImpl.createDocumentType(origDT.getName(),
                                                    origDT.getPublicId(),
                                                    origDT.getSystemId());
            break;

        default:
            throw new XMLProcessingException(
                "copyNode: can't copy Node of type: " + origNode.getNodeType());
        }

        // recurse on all child of the origNode
        if ((origNodeType != Node.TEXT_NODE) &&
                (origNodeType != Node.ATTRIBUTE_NODE) &&
                (origNodeType != Node.DOCUMENT_TYPE_NODE)) {
            NodeList nl = origNode.getChildNodes();
            if (nl.getLength() != 0) {
                // Add all the children
                for (int i = 0; i < nl.getLength(); i++) {
                    // Be careful, we count on the DOM implementation to maintain
                    // the order of the NodeList. If we don't get the right
                    // order o elements in the copy document, it could be due
                    // to the DOM implementation.
                    if (nl.item(i) != null) {
                        Node childNode = copyNode(nl.item(i), newDoc, contentHandler);
    
                        if (childNode != null) {
                            if (childNode.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                                newNode.appendChild(childNode);
                            }
                        }
                    }
                }
            }
        }

        if (contentHandler != null) {
            switch (origNodeType) {
            case Node.ELEMENT_NODE:
                contentHandler.elementHandler((Element) newNode, newDoc);
                break;

            case Node.ATTRIBUTE_NODE:
                contentHandler.attributeHandler((Attr) newNode, newDoc);
                break;
            }
        }
        return newNode;
    } // end copyNode


    /** Copy child tree of origNode in child tree of destNode.
     *
     * @param  origNode         Original Node object to be copied
     * @param  destNode         Original Node where the results are stored
     *
     * @exception XMLProcessingException
     */
    public void copyChildren(Node origNode, Node destNode)
                    throws XMLProcessingException {

        Document destDoc = destNode.getOwnerDocument();
        NodeList nl      = null;

        nl = origNode.getChildNodes();

        if (nl.getLength() != 0) {
            // Add all the children
            for (int i = 0; i < nl.getLength(); i++) {
                // Be careful, we count on the DOM implementation to maintain
                // the order of the NodeList. If we don't get the right
                // order of elements in the copy document, it could be due
                // to the DOM implementation.
                if (nl.item(i) != null) {
                    Node childNode = copyNode(nl.item(i), destDoc);

                    if (childNode != null) {
                        destNode.appendChild(childNode);
                    }
                }
            }
        }
    } // end copyChildren


    /** Copy all the attributes of an element in another element.
     *
     * @param origElt         Original Element object to be copied.
     * @param destElt         Destinaton Element
     *
     */
    public void copyAttributes(Element origElt, Element destElt)
                    throws XMLProcessingException {

        Document destDoc = destElt.getOwnerDocument();

        // Add all the attributes
        NamedNodeMap nm = origElt.getAttributes();

        for (int i = 0; i < nm.getLength(); i++) {
            Attr attr = (Attr) copyNode(nm.item(i), destDoc, null);

            if (attr != null) {
                destElt.setAttributeNode(attr);
            }
        }
    }  // end copyAttributes


    /**
     * Dumps out a DOM node as an XML string in a file
     *
     * @param node The DOM node to be dumped
     * @param filename The name of the file to be dumped
     */
    public static void dumpNode(Node node, String filename)
                throws XMLProcessingException {
        try {
            FileOutputStream stream = new FileOutputStream(filename);
            try {
                BufferedWriter outWriter =
                    new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                unparse(node, outWriter, 0);
                outWriter.flush();
                stream.flush();
            }
            finally {
                stream.close();
            }
        }
        catch (IOException ex) {
            throw new XMLProcessingException("Can't open file : " + 
                                                                ex.getMessage());
        }

    } //end dump

    /**
     * Dumps out a DOM node as an XML string
     *
     * @param node The DOM node to be dumped
     * @param outputStream The OutpuStream to be dumped
     */
    public static void dumpNode(Node node, OutputStream outputStream)
                    throws XMLProcessingException {
        try {
            BufferedWriter outWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
            unparse(node, outWriter, 0);
            outWriter.write("\n");//$NON-NLS-1$

            // If we don't do outWriter.flush(), the writer doesn't
            // write everything since soon . . .
            outWriter.flush();
        } 
        catch (IOException ex) {
            throw new XMLProcessingException("Can't create out : " + 
                ex.getMessage());
        }
    } //end dump

    /**
     * Dumps out a DOM node as an XML string
     *
     * @param node The DOM node to be dumped
     * @param outputStream The OutpuStream to be dumped
     */
    public static void dumpNode(Node node, OutputStream outputStream, 
                        boolean stripEmptyNode) throws XMLProcessingException
    {
        try {
            BufferedWriter outWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
            unparse(node, outWriter, 0, stripEmptyNode);
            outWriter.write("\n");//$NON-NLS-1$

            // If we don't do outWriter.flush(), the writer doesn't
            // write everything since soon . . .
            outWriter.flush();
        }
        catch (IOException ex) {
            throw new XMLProcessingException("Can't create out : " + 
                ex.getMessage());
        }
    } //end dump

    /**
     * Dump the children of a DOM Node as an XML string
     *
     * @param node The Node whose children must be dumped.
     * @param outputStream The OutpuStream to be dumped.
     */
    public static void dumpChildrenOfNode(Node node, OutputStream outputStream)
                            throws XMLProcessingException
    {
        try {
            BufferedWriter outWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));

            // Iterate on children of node
            Node child = node.getFirstChild();
            while (child != null) {
                unparse(child, outWriter, 0);
                outWriter.write("\n");//$NON-NLS-1$

                // If we don't do outWriter.flush(), the writer doesn't
                // write everything since soon . . .
                outWriter.flush();

                child = child.getNextSibling();
            }
        }
        catch (IOException ex) {
            throw new XMLProcessingException("Can't create out : " + 
                    ex.getMessage());
        }
    } //end dumpChildrenOfNode

    public static void dumpChildrenOfNode(Node node, String filename)
                                    throws XMLProcessingException
    {
        try {
            FileOutputStream stream = new FileOutputStream(filename);
            try {
                dumpChildrenOfNode(node, stream);

                stream.flush();
            }
            finally {
                stream.close();
            }
        }
        catch (IOException ex) {
            throw new XMLProcessingException("Can't open file : " + 
                                                        ex.getMessage());
        }
    }


    /**
     * Parses the XML file given as argument and dumps the result
     */
    public static void main(String[] args) {
        Document xmldoc = null;

        if (args.length != 1) {
            System.err.println("Usage: XMLDOMBuilder <XML file>");
            System.exit(1);
        }

        String xmlfilename = args[0];
        try {
            XMLDOMBuilder parser = new XMLDOMBuilder();
            xmldoc = parser.parse(xmlfilename);
            System.err.println("Result: ");
            dumpNode(xmldoc, System.err);
        }
        catch (XMLProcessingException xe) {
            System.err.println("Couldn't parse " + xmlfilename + " (" +
                xe.getMessage() + ")");
            System.exit(1);
        }
    } //end main(String[])

    /* This method will take the given valid XML string and will 
     * insert all the first level nodes of the new document into the current 'node'. If the 
     * XML does not have any node at the first level of the document, the 'node'
     * will not be changed.
     *
     * The 'doc' is the document the 'node' belongs to. (Used for node importation)
     * The 'xmlString' must be a valid XML string
     */
    public void insertNodeFromString(Document doc, Node node, String xmlString) 
                                                throws XMLProcessingException {
            
        try { 
            // Create a new Document object from the string
            Document dummyDoc = createDocFromString(xmlString);                  
            if (dummyDoc != null) {                                               
                
                //Now, that we have the doc, get the first '<dummyDocument>' node                   
                Node parentNode = dummyDoc.getFirstChild();
                
                //Normally, it should not be null. There is always at least one node.
                //Techincally, we did not need to verify it. But it is a good practice
                if (parentNode != null) {
                    //Copy all the first level node
                    Node curNode = parentNode.getFirstChild();
                    while (curNode != null){
                        //IMPORTANT: We have to import the nodes into the current "doc". This is required
                        // since the original document has changed. 
                        node.appendChild(doc.importNode(curNode, true));   
                        curNode = curNode.getNextSibling();
                    }
                }
            }
        }
        catch (Exception e) {
            throw new XMLProcessingException("Can not insert node from XML string : " 
                                        + e.getMessage()); 
        }
    } // end insertNodeFromString 

    /* This method will build a new XML document from a string given in parameter
     * The string must be an XML string. This will create a new dummy Document in memory
     * in order to be able to manipulate the nodes and their children.
     * 
     * To this document, a enclosing tag has been added so the parser doesn't complain
     * if there is more than one root in the XML string. The name of the enclosing tag is 
     * <dummyDocument>
     */
    private Document createDocFromString(String xmlString) throws XMLProcessingException {
        Document dummyDoc = null;
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("<?xml version=\"1.0\"?>");//$NON-NLS-1$
        strBuff.append("<dummyDocument>");//$NON-NLS-1$
        strBuff.append(xmlString);
        strBuff.append("</dummyDocument>");//$NON-NLS-1$
        try {
            // Create the document from the XML string.
            StringReader strReader = new StringReader(strBuff.toString());
            strReader.ready() ;
            InputSource inputSrc = new InputSource(strReader);               
            synchronized (_documentBuilder) {
                dummyDoc =  _documentBuilder.parse(inputSrc);
            }
            return dummyDoc;   
        }
        catch(IOException e) {
            throw new XMLProcessingException("Error while handling the stream : " + 
                                            e.getMessage());    
        }
        catch(SAXException se) {
            throw new XMLProcessingException("Error while parsing the stream : " +
                                            se.getMessage());
         }


    }

    /**
     * Document builder instance
     */
    private DocumentBuilder _documentBuilder = null;

    /**
     * Static XMLOMBuilder instance
     */
    private static XMLDOMBuilder _domBuilder    = null;

    /**
     * Static XMLDOMBuilder instance with error handler
     */
    private static XMLDOMBuilder _domBuilderWithErrHandler    = null;

    /**
     * Document Builder factory instance
     */
    private static DocumentBuilderFactory _documentBuilderFactory     = null;


    /**
     * Indentation basic unit for unparse.
     */
    private static final String basicIndent = " ";//$NON-NLS-1$

    static {
        _documentBuilderFactory = 
                            DocumentBuilderFactory.newInstance();
        _documentBuilderFactory.setValidating(false);

        // The parser strip out the comments in
        // the tree, so we must be aware ot that!
        _documentBuilderFactory.setIgnoringComments(true);

        // This is a good feature!
        // It takes out all useless "ignorable" whitespace
        _documentBuilderFactory.setIgnoringElementContentWhitespace(true);

        // Trasform CDATA sections into Text Nodes
        _documentBuilderFactory.setCoalescing(true);
        _documentBuilderFactory.setExpandEntityReferences(true);
        _documentBuilderFactory.setNamespaceAware(true);

        // Don't resolve external entities
        try {
            _documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            _documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException pce) {
            // the parser doesn't support these features
        }
    }
        
    /**
     * Dumps out a DOM node as an XML string
     */
    private void dump(Node node, StreamResult stream)
                throws XMLProcessingException
    {
        //Initialize the resulting Transformer
        Transformer transformer = null;
        TransformerFactory transformerFactory =
                                TransformerFactory.newInstance();
        try {
            transformer = transformerFactory.newTransformer();
        }
        catch (TransformerConfigurationException se) {
            throw new XMLProcessingException("dump: " + se.getMessage());
        }

        //Transform the original node into the stream
        try {
            transformer.transform(new DOMSource(node), stream);
        }
        catch (TransformerException te) {
            throw new XMLProcessingException("dump: transform failed " +
                                                "(" + te.getMessage() + ")" );
        }
    } //end dump


    /**
     * Dumps out a DOM node as an XML String
     */
    private static void unparse(Node node, Writer outWriter, int indent)
                            throws XMLProcessingException
    {
        unparse(node, outWriter, indent, false);
    } //end unparse


    /**
     * Dumps out a DOM node as an XML String
     */
    private static void unparse(Node node, Writer outWriter, int indent, 
                                boolean stripEmptyNode) 
                                                    throws XMLProcessingException
    {   
        int type = node.getNodeType();

        try
        {
            switch (type) {
            case Node.ELEMENT_NODE: {
                // The following 2 lines print the name 
                // of the current Element.
                NamedNodeMap attribsnode = node.getAttributes();

                if (stripEmptyNode) {
                    if (attribsnode.getLength() == 0 && !node.hasChildNodes()
                            && node.getNodeValue() == null) 
                    {
                        return;
                    }
                }

                outWriter.write('<' + node.getNodeName());

                // Now, get a list of Attribute Node
                for (int i = 0; i < attribsnode.getLength(); i++) {
                    // Print the list of element attributes
                    Node attrNode = attribsnode.item(i);
                    String attrValue = attrNode.getNodeValue();
                
                    if ((stripEmptyNode == false) && (attrValue == null)) {
                        outWriter.write(" " + attrNode.getNodeName() + 
                                                    "=\"!!!null!!!\"");//$NON-NLS-1$
                    }
                    else {
                        if (stripEmptyNode) {
                            if (attrValue.length() != 0) {
                                outWriter.write(" " + attrNode.getNodeName() +
                                        "=\"" + escape(attrValue, true) + 
                                        "\"");//$NON-NLS-1$
                            }
                        }
                        else {
                            outWriter.write(" " + attrNode.getNodeName() + 
                                "=\"" + escape(attrValue, true) + "\"");//$NON-NLS-1$
                        }
                    }
                }
                
                // Check the element has children
                if (node.hasChildNodes()) {
                    outWriter.write(">");//$NON-NLS-1$

                    // Now, iterate through the children i.e. 
                    // unparse iteratively.
                    Node curChild = node.getFirstChild();
                    Node firstChild = node.getFirstChild();
                    Node lastChild = node.getLastChild();

                    while (curChild != null) {
                        // Only if it is not a text node, do we need 
                        // to write something!
                        if (curChild.getNodeType() != Node.TEXT_NODE) {
                            // Let's do a hack, for a formatted output.
                            // If the first child is not a text node, then
                            // write something
                            if (curChild == firstChild) 
                            {
                                outWriter.write("\n");//$NON-NLS-1$
                                outputIndentation(outWriter, indent+1);
                            }

                            // Let's do a hack, for a formatted output.
                            // If anything else than a text node 
                            // is placed after a non-text child, 
                            // then we write something
                            else if ((curChild.getPreviousSibling() != null) &&
                                        (curChild.getPreviousSibling().
                                                getNodeType() != 
                                                Node.TEXT_NODE)) 
                            {
                                outWriter.write("\n");//$NON-NLS-1$
                                outputIndentation(outWriter, indent+1);
                            }
                        }
                        unparse(curChild, outWriter, indent + 1, stripEmptyNode);
                        curChild = curChild.getNextSibling();
                    }

                    // Again, let's do a hack
                    if ((firstChild.getNodeType() != Node.TEXT_NODE) && 
                            (lastChild.getNodeType() != Node.TEXT_NODE)) {
                        outWriter.write("\n");//$NON-NLS-1$
                        outputIndentation(outWriter, indent);
                    }

                    outWriter.write("</" + node.getNodeName() + '>');//$NON-NLS-1$
                } 
                else {
                    outWriter.write(" />");//$NON-NLS-1$
                }
                break;
            }

            case Node.ENTITY_REFERENCE_NODE: {
                throw new XMLProcessingException("Tag exception : ENTTIY_REF");
            }

            case Node.CDATA_SECTION_NODE: {
                throw new XMLProcessingException("Tag exception : CDATA");
            }
                    
            case Node.TEXT_NODE: {
                String nodeValue = node.getNodeValue();
                if ((nodeValue.trim()).length() > 0) {// There is some text here!
                    outWriter.write(escape(nodeValue));
                }
                break;
            }

            case Node.ENTITY_NODE: {
                throw new XMLProcessingException("Tag exception : ENTITY");
            }

            case Node.PROCESSING_INSTRUCTION_NODE: {
                outputIndentation(outWriter, indent);
                outWriter.write("<?" + node.getNodeName() + " " +
                                                node.getNodeValue());
                
                // Although most probably it doen't have
                // any child, we put this code here, in order
                // to be able to handle more than 1 level in 
                // in the nodes tree
                if (node.hasChildNodes()) {
                    // Add this 
                    outWriter.write(">");//$NON-NLS-1$
            
                    // Unparse the first child
                    unparse(node.getFirstChild(), outWriter, indent + 1, stripEmptyNode);
            
                    // Now, put a closing tag
                    outWriter.write('\n');//$NON-NLS-1$
                    outputIndentation(outWriter, indent);
                    outWriter.write("</"+ node.getNodeName() + ">");//$NON-NLS-1$
                } 
                else {
                    outWriter.write(" ?>"+'\n');//$NON-NLS-1$
                }

                break;
            }

            case Node.COMMENT_NODE: {
                // At this moment, we decided not to output
                // the comments, since it made the design
                // a much easier.
                break;            
            }

            case Node.DOCUMENT_NODE: {
                outWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");//$NON-NLS-1$

                if (node.hasChildNodes()) {
                    Node curChild = node.getFirstChild();
                    while (curChild != null) {
                        outWriter.write('\n');//$NON-NLS-1$
                        unparse(curChild, outWriter, indent, stripEmptyNode);
                        curChild = curChild.getNextSibling();
                    }
                }
                break;
            }

            case Node.DOCUMENT_TYPE_NODE: {
                outWriter.write("<!DOCTYPE" + ' ' + node.getNodeName() + '>' + '\n');//$NON-NLS-1$
                break;
            }

            case Node.DOCUMENT_FRAGMENT_NODE: {
                throw new XMLProcessingException("Tag exception : DOC_FRAG");
            }

            case Node.NOTATION_NODE: {
                throw new XMLProcessingException("Tag exception : NOTATION");
            }

            default:{
                throw new XMLProcessingException
                    ("Tag exception : UNSUPPORTED NODE : " + type);
            }
            }  // end switch Node type
        }
        catch(Exception e)
        {
            throw new XMLProcessingException(
                    "An error occured while dumping : " + e.getMessage());
        }
    }


    /**
     * Outputs the correct indentation
     */
    private static void outputIndentation(Writer outWriter, int indent)
                                                throws XMLProcessingException
    {
        try 
        {
            for (int i = 0; i < indent; i++) {
                outWriter.write(basicIndent);
            }
        }
        catch(IOException ioe)
        {
            throw new XMLProcessingException(
                    "IO error while outputing indentation : " + ioe.getMessage());
        }
    } // end outputIndentation


    /**
     * Strip out the white space nodes from the document
     */
    private static Node stripWhiteSpaceNodes(Node node) {
        boolean lastNodeRemoved = false;

        // After a removal, the scan restarts from the first child
        Node curNode = node.getFirstChild();
        while(curNode != null) {
            // If the current node has children also,
            // strip them using a recursive call!
            if (curNode.hasChildNodes()) {
                stripWhiteSpaceNodes(curNode);
            }

            if ((curNode.getNodeType() == Node.TEXT_NODE) &&
                (curNode.getNodeValue() != null) &&
                (((((curNode.getNodeValue()).trim()).length() == 0) ||
                ((curNode.getNodeValue()).trim()).endsWith("\n")) ||
                (((curNode.getNodeValue()).trim()).startsWith("\n")))
                && !((curNode.getPreviousSibling() == null) && 
                     (curNode.getNextSibling() == null))) 
            {
                node.removeChild(curNode);
                lastNodeRemoved = true;
            }
            curNode = ((lastNodeRemoved) ? 
                (node.getFirstChild()) : (curNode.getNextSibling()));
            lastNodeRemoved = false;
        }

        return node;
    }

    /** Escape the XML special characters.
     * This method changes the string so it can be printed as XML file.
     * This means that characters like >, <, & , etc. will be replaced by
     * the corresponding entity.
     *
     * @param original  The original string.
     * @param escapeQuotes  Should quotes be replaced or not.
     * @returns         Modify the string to replace all the special characters.
     */
    private static String escape(String original, boolean escapeQuotes)
    {
        String str2Return = StringUtils.replaceSubstring(original, "&", "&amp;");//$NON-NLS-1$
        str2Return = StringUtils.replaceSubstring(str2Return, "<", "&lt;");//$NON-NLS-1$
        str2Return = StringUtils.replaceSubstring(str2Return, ">", "&gt;");//$NON-NLS-1$
        if (escapeQuotes == true)
        {
            str2Return = StringUtils.replaceSubstring(str2Return, "\"", "&quot;");//$NON-NLS-1$
        }
        return str2Return;
    }


    /** Escape the XML special characters.
     * This method changes the string so it can be printed as XML file.
     * This means that characters like >, <, & , etc. will be replaced by
     * the corresponding entity.
     *
     * This methods calls escape(string, boolean) with a false second argument.
     *
     * @param original  The original string.
     */
    private static String escape(String original)
    {
        return escape(original, false);
    }

}
