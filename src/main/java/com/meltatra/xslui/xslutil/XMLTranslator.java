package com.meltatra.xslui.xslutil;

import com.meltatra.xslui.tools.Comparer;
import com.meltatra.xslui.tools.QuickSort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLTranslator allows to parse an XML document
 * and perform specific translations once arguments are
 * given. The translator will then create an in-memory
 * dictionary which it will use to perform replacement in
 * the XML document later submitted for translation. 
 * XMLTranslator also allows to dump the internal 
 * dictionary in an external file and to save / load XML 
 * documents using this dictionary.
 * <p> Documents fed for translation must use the same DTD as 
 * the one given at creation time. Original document is
 * not modified and a copy is returned. 
 */
public class XMLTranslator {
  
    /**
     * Reads an existing dictionary file. It fills the word table and the set of tag names to
     * translate, and keeps the declared prefix, or null if there is none.
     */
    public XMLTranslator(File file, XSLXMLLogHandler errorHandler)
	throws XMLProcessingException
    {
	_dictionaryTable = new Hashtable();
	_translateTable = new Hashtable();
	_errorHandler = errorHandler;
	// errorHandler may be null, as main passes it.
	_domBuilder = XMLDOMBuilder.getInstance(errorHandler);
	DictionarySAXParser dicParser = new DictionarySAXParser(this,
							    _dictionaryTable,
							    _translateTable);
	XMLSAXParser saxParser = new XMLSAXParser(dicParser,errorHandler);
	saxParser.parse(file);
	_toTranslatePrefix = dicParser.getPrefix();
    }

    /**
     * translates an XML document given by <CODE>Document</CODE> 
     * original
     * @param originalDoc An XML document to translate
     * @return a copy of original with translations done
     * @exception XMLProcessingException if an error occurs during 
     * copy process.
     */
    public Document translate(Document originalDoc)
	throws XMLProcessingException
    {
	XMLDOMContentHandler contentHandler =
	    new TranslatorContentHandler(_dictionaryTable, _translateTable);
	return _domBuilder.newDocument(originalDoc, contentHandler);
    }

    /**
     * Parses an XML document and adds the text of the elements
     * to translate to the internal dictionary.
     * @param file the XML document to extract data from
     * @exception XMLProcessingException if an error occurs during 
     * loading, or if file does not exist
     */
     public synchronized void load(File file)
	 throws XMLProcessingException
    {
	// Only words not yet in the dictionary are added, so existing translations are kept. The
	// method is synchronized because the tables change in place.
	ExtractSAXParser docParser =
	    new ExtractSAXParser(this,
				 _dictionaryTable,
				 _translateTable,
				 _toTranslatePrefix);
	XMLSAXParser saxParser = new XMLSAXParser(docParser,_errorHandler);
	saxParser.parse(file);
    }
     
  
     /**
     * Saves an internal dictionary to an external file
     * @param file the file to write the dictionary to
     * @exception XMLProcessingException if an error occurs during 
     * saving, or if file can't be opened
     */
 
     public void dumpToFile(File file)
	 throws XMLProcessingException
     {
  
	 FileOutputStream fout = null;
	 OutputStreamWriter pout = null;
	 ArrayList toSort = new ArrayList();
      
	 // Sorting case-insensitively gives a stable word order whatever the Hashtable order is. The
	 // handle argument is not used.
	 class ignoreCaseComparer implements Comparer { 
	     public int compare(Object handle, Object o1, Object o2) {
		 return o1.toString().compareToIgnoreCase(o2.toString());
	     }
	 }
	 ignoreCaseComparer myComparer = new ignoreCaseComparer();
      
	 try {
	     fout = new FileOutputStream(file);
	 } catch (Exception ioe) {
	     throw new XMLProcessingException("dumpToFile: can't open file: "
					      + file.toString() + "("
					      + ioe.getMessage() + ")");
	 }
	 try { 
	     // UTF-8 matches the XML default, since the prologue declares no encoding.
	     pout = new OutputStreamWriter(fout,"UTF-8");
  
	     // Write XML prologue and top element
	     pout.write("<?xml version=\"1.0\"?>");
	     // This layout is the one DictionarySAXParser accepts, so a dumped file can be loaded
	     // back.
	     pout.write("<" + DICTIONARY_ELT + ">\n");
  
	     if (_toTranslatePrefix != null) {
		 // write prefix
		 pout.write("  <"+ TOTRANSLATE_PREFIX + ">");
		 pout.write(escape(_toTranslatePrefix));
		 pout.write("</"+ TOTRANSLATE_PREFIX +">\n");
	     }
  
  
	     // write all tags and attribute names that need to be translated
	     Enumeration e = _translateTable.keys();
	     // Translate entries are written in Hashtable order, which is unspecified.
	     while (e.hasMoreElements()) {
		 pout.write("  <" + TOTRANSLATE_ELT + ">");
		 pout.write(escape((String) e.nextElement()));
		 pout.write("</" + TOTRANSLATE_ELT + ">\n");
	     } 
  
	     // write each word (from the wordlist)
	     e = _dictionaryTable.keys();
	     while (e.hasMoreElements()) {
		 String key =  (String) e.nextElement();
		 // Add the key to the list
		 toSort.add(key);
	     }
	     // now sort
	     QuickSort.sort(toSort, myComparer, null);
	     
	     for (Iterator iterator = toSort.iterator(); iterator.hasNext(); ) {
		 String key =  (String) iterator.next();
		 
		 // then write values
		 pout.write("  <" + WORD_ELT);
		 // Tabs and line breaks are written as character references, since a parser reads
		 // them back as spaces in an attribute value.
		 pout.write(" " + KEY_ATTR + "=\"" + escape(key).replace("\t", "&#9;")
			    .replace("\n", "&#10;").replace("\r", "&#13;"));
		 pout.write("\">");
		 pout.write(escape((String) _dictionaryTable.get(key)));
		 pout.write("</"+ WORD_ELT +">\n");
	     }
  
	     pout.write("</" + DICTIONARY_ELT + ">\n");
	     pout.close();
 
	 } catch (Exception e) {
	     // We could have problems either with parsing
	     // or with i/o. I embed them both in an XMLProcessing Exception
	     try {
		 fout.close();
	     } catch (Exception ce) {}
	     throw new XMLProcessingException
		 ("Can't write in file : " + e.getMessage());
	 }
     }

    // Escapes XML special characters in text and attribute values
    private static String escape(String text)
    {
	// text must not be null. Apostrophes are left as they are, because attribute values are always
	// written in double quotes.
	StringBuffer sb = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }
  
   
    /**
     * gets the number of word in the translation table
     * @return the number of words
     */
    public int size()
    {
	return _dictionaryTable.size();
    }


    /**
     * Extracts the words of an xsl file into a dictionary file.
     * @param args a list of arguments. Should be at 
     * least 2. args[0] is the xsl file to use. 
     * args[1] is an existing dictionary where result data will 
     * be written.
     * @exception Exception if an error occurs during 
     * dump, or if file does not exist
     */
   
    public static void main(String[] args) throws Exception
    {

	XMLTranslator translator;

	// Only the first two arguments are used.
	if ( args.length < 2 ) {
	    throw new Exception("No file provided, can do nothing !");
	}
	File xslFile = new File(args[0]);
	if ( !xslFile.exists()) {
	    throw new Exception("XSL file not found !");
	}
	File dicFile = new File(args[1]);
	if ( !dicFile.exists()) {
	    throw new Exception("Dictionary file not found !");
	}
	try {
	    // Loads the existing dictionary, merges words from the XSL file, then writes the result
	    // back to the same file.
	    translator = new XMLTranslator(dicFile,null);
	    translator.load(xslFile);
	    translator.dumpToFile(dicFile);
	} catch (Exception e) {
	    throw new Exception("Couldn't populate dictionary : " +
				  e.getMessage() );
	}
    }
  

    public static final String DICTIONARY_ELT = "dictionary";
    public static final String WORD_ELT = "word";
    public static final String KEY_ATTR = "key";
    public static final String TOTRANSLATE_ELT = "translate";
    public static final String TOTRANSLATE_PREFIX = "prefix";

    private Hashtable _dictionaryTable = null;
    private Hashtable _translateTable = null;
    private String _toTranslatePrefix = null;
    private XMLDOMBuilder _domBuilder =  null;

    private static class DictionarySAXParser extends DefaultHandler 
    {
      
	public DictionarySAXParser(XMLTranslator translator,
				   Hashtable dictionary,
				   Hashtable trans)
	{
	    super();
	    _dictionaryTable = null;
	    _translateTable = null;
	    _currentKey = null;
	    _toTranslatePrefix = null;
	    _currentValue = null;
	    _ignorePrefix = true;
  
	    _dictionaryTable = dictionary;
	    _translateTable = trans;
	}
      
	public void startDocument () throws SAXException
	{
	    _currentKey = null;
	    _currentValue = new StringBuffer();
	    _inText = false;
	}
  
	public void startElement (String namespaceURI, String localName,String qName,
				  Attributes atts) throws SAXException
	{
	    // Check for validity
	    if (qName.equals(DICTIONARY_ELT)) {
		return;
	    } else if ( qName.equals(TOTRANSLATE_PREFIX)) {
		_currentValue.delete(0, _currentValue.length());
		_inText = true;
		return;
	    } else if (qName.equals(TOTRANSLATE_ELT)) {
		_currentValue.delete(0, _currentValue.length());
		_inText = true;
		return;
	    } else if (qName.equals(WORD_ELT)) {
		// A word element must carry exactly one attribute, named key.
		if (atts.getLength() != 1) {
		    throw new SAXException("Wrong number of attributes for word element:" + atts.getLength() );
		}
		if ( !atts.getQName(0).equals(KEY_ATTR)) {
		    throw new SAXException("Wrong attribute name for word element:" + atts.getLocalName(0));
		}
		_currentKey = atts.getValue(0);
		_currentValue.delete(0, _currentValue.length());
		_inText = true;
		return;
	    } else {
		// Any other element name rejects the whole dictionary.
		throw new SAXException("Unknown element: " +
				       qName);
	    }
      
	}
  
	public void endElement (String namespaceURI,
				String localName,
				String qName
				) throws SAXException
	{
	    // Check if this is a prefix
	    if (qName.equals(TOTRANSLATE_PREFIX)) {
		_ignorePrefix = false;
		// _inText stays set after the prefix, but the next start tag clears the buffer, so
		// trailing whitespace never reaches a value.
		_toTranslatePrefix = _currentValue.substring(0);
	    }


	    // Check if this a tag to translate
	    if (qName.equals(TOTRANSLATE_ELT)) {
		// Only the key matters here; the "OK" value just marks membership.
		_translateTable.put(_currentValue.substring(0),"OK");
		_inText = false;
	    }


	    // Check if this is a word entry
	    if (qName.equals(WORD_ELT)) {
		if (_currentKey == null) {
		    throw new SAXException("No current Key at end of element.");
		}
		String value = (String) _dictionaryTable.get(_currentKey); 
   
		// A key may appear only once per dictionary file.
		if (value != null) {
		    throw new SAXException("Duplicated key: " + _currentKey);
		}
		_dictionaryTable.put(_currentKey, _currentValue.substring(0));
		_currentKey = null;
		_inText = false;
	    }
     

	}

	public void characters (char[] ch,
			       int start,
			       int length
			       ) throws SAXException
	{
	    if (!_inText) return;
	    // SAX may split one text run across several calls, so chunks are appended.
	    _currentValue.append(ch, start, length);
	}

	public String getPrefix()
	{
	    return _toTranslatePrefix;
	}
  
	Hashtable _dictionaryTable;
	Hashtable _translateTable;
	String _currentKey;
	String _toTranslatePrefix;
	StringBuffer _currentValue;
	boolean _inText;
	boolean _ignorePrefix;
    }

    private static class ExtractSAXParser extends DefaultHandler 
    {

	public ExtractSAXParser (XMLTranslator translator,
				 Hashtable dictionary,
				 Hashtable trans,
				 String prefix)
	{
	    super();
	    _dictionaryTable = null;
	    _translateTable = null;
	    _inText = false;
	    _currentValue = null;
	    _ignorePrefix = true;   // Used for prefix
	    _toTranslatePrefix = null;

	    _dictionaryTable = dictionary;
	    _translateTable = trans;
	    _toTranslatePrefix = prefix;
	    _ignorePrefix = (prefix == null);
	}
  
	public void startDocument () throws SAXException
	{
	    _inText = false;
	    _currentValue = new StringBuffer();
	}
  
	public void startElement (String namespaceURI,
				  String localName,
				  String qName,
				  Attributes atts
				  ) throws SAXException
	{
	    // Any element not listed stops capture. A listed element that contains a child element
	    // therefore records none of its own text.
	    if (_translateTable.get(qName) != null) {
		_currentValue.delete(0, _currentValue.length());
		_inText = true;
	    } else {
		_inText = false;
	    }
	}
 
	public void endElement (String namespaceURI,
				String localName,
				String qName
				) throws SAXException
	{
	    if (_inText) {
		String key = _currentValue.substring(0);
		// Only new, non-empty text is recorded, and when a prefix is set, only text that starts
		// with it.
		if ((_dictionaryTable.get(key) == null) &&
		    (key.length() > 0) &&
		    (_ignorePrefix || (key.indexOf(_toTranslatePrefix) == 0))) 
		{
		    int offset = ( (_toTranslatePrefix != null) ?
				   _toTranslatePrefix.length() :
				   0 );
		    // Example: prefix "$$" and text "$$Save" give the key "$$Save" mapped to "Save".
		    // Without a prefix, the text maps to itself.
		    String subStr = (offset == 0) ? key : key.substring(offset);
		    _dictionaryTable.put(key, subStr);
		}
		_inText = false;
	    }
	}

	public void characters (char[] ch,
				int start,
				int length
				) throws SAXException
	{
	    if (_inText) {
		_currentValue.append(ch, start, length);
	    }
	}

	Hashtable _dictionaryTable;
	Hashtable _translateTable;
	boolean _inText;
	StringBuffer _currentValue;
	boolean _ignorePrefix;
	String _toTranslatePrefix;
    }

    private class TranslatorContentHandler extends XMLDOMContentHandler
    {
	public TranslatorContentHandler (Hashtable dic, Hashtable trans)
	{
	    super();
	    _dictionaryTable = dic;
	    _translateTable = trans;
	}   
  
	public void elementHandler(Element element, Document doc)
	{
	   
	    // Check if this tag has to be translated
	    if (_translateTable.get(element.getTagName()) == null) {
		return;
	    } else {
		NodeList nl = element.getChildNodes();
		for (int i=0; i < nl.getLength(); i++) {
		    Node childNode = nl.item(i);
		    // Only direct text children are replaced, and only when the whole text, whitespace
		    // included, equals a key; other text is left unchanged.
		    if (childNode.getNodeType() != Node.TEXT_NODE) continue;
		    Text textNode = (Text) childNode;
		    String currentContent = textNode.getData();
		    String newContent = (String) _dictionaryTable.get(currentContent);
		    if (newContent != null) {
			textNode.setData(newContent);
		    }
		}
	    }
	}

	Hashtable _dictionaryTable = null;
	Hashtable _translateTable = null;
    }

    private XSLXMLLogHandler _errorHandler;
}
