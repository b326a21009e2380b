package com.meltatra.xslui.xslutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XSLProcessor
{
   /**
    * Construct the XSLProcessor object from a DOM Document
    * of type xsl.
    *
    * @param xslDoc         Document of type xsl.
    * @param xslCache       XSLCache used by the processor to lookup
    *                       xsl includes if any.
    * @param errorHandler   XSLXMLLogHandler to be used to process xsl errors.
    * @param id             id of the translet to be used.
    * @param useTranslets   flag if XSLTC transletes should be used.
    */
   public XSLProcessor(Document xslDoc, XSLIncludeResolver xslCache,
                       XSLXMLLogHandler errorHandler,
                       String id, boolean useTranslets)
      throws XSLProcessingException
   {
      try
      {
         init(xslDoc, xslCache, errorHandler, id, useTranslets);
      }
      catch (TransformerConfigurationException se)
      {
         // The configuration failure becomes an XSLProcessingException that carries only the
         // message text.
         throw new XSLProcessingException("XSLProcessor: " +
                                          se.getMessage());
      }
      return;
   }

   /**
    * Create an xsl processor without an xsl cache.
    *
    * @param xslDoc      the XSL presentation template.
    */
   public XSLProcessor(Document xslDoc)
      throws XSLProcessingException
   {
      try
      {
         // No include cache, no log handler and no translets, so the default TransformerFactory is
         // used.
         init(xslDoc, null, null, null, false);
      }
      catch (TransformerConfigurationException se)
      {
         throw new XSLProcessingException("XSLProcessor: " +
                                          se.getMessage());
      }
      return;
   }

   /**
    * Process the xslt transform
    *
    * @param xmlDoc      the xml document.
    * @param outputStream    Stream on which to write the processed xml
    */
   public void process(Document xmlDoc,
                       OutputStream outputStream)
      throws XSLProcessingException
   {
      Transformer transformer = null;

      if (xmlDoc == null)
      {
         throw new XSLProcessingException("XSLProcessor: xmlDoc null");
      }
      if (outputStream == null)
      {
         throw new XSLProcessingException("XSLProcessor: outputStream null");
      }
      try
      {
         // A new Transformer per call keeps parameters and state from leaking between transforms.
         transformer = _templates.newTransformer();
      }
      catch (TransformerConfigurationException tce)
      {
         throw new XSLProcessingException("XSLProcessor: " +
                 "transformer could not be created : " + tce.getMessage());
      }
      if (transformer == null)
      {
         throw new XSLProcessingException("XSLProcessor: _transformer null");
      }

      try
      {
         // The DOM is serialized and re-read as a stream, so the transform sees exactly the bytes
         // that dumpNode writes. The buffer grows past its initial 64 bytes as needed.
         ByteArrayOutputStream ostream = new ByteArrayOutputStream(64);
         try
         {
             XMLDOMBuilder.dumpNode(xmlDoc, ostream, false);
         }
         catch (Exception xpe)
         {
            throw new XSLProcessingException ("Couldn't dump document :" +
                                              xpe.getMessage());
         }

         ByteArrayInputStream xmlStream = new
                ByteArrayInputStream(ostream.toByteArray());
         transformer.transform(new StreamSource(xmlStream),
                                  new StreamResult (outputStream));
      }
      catch (TransformerException te)
      {
         throw new XSLProcessingException("XSLProcessor: transform " +
                                          "failed (" + te.getMessage() + ")");
      }
   }

   public static void main(String[] args)
   {
      Document xmldoc = null;
      Document xsldoc = null;
      // Exactly two arguments are required; any other count prints usage and exits with status 1.
      if (args.length != 2)
      {
         System.err.println("Usage: XSLProcessor <XML file> <XSLT file>");
         System.exit(1);
      }
      String xmlfilename = args[0];
      String xslfilename = args[1];
      XMLDOMBuilder parser = null;

      // Read the XML file
      try
      {
        // One parser is reused to read both the XML and the XSL file.
        parser = new XMLDOMBuilder();
        xmldoc = parser.parse(xmlfilename);
      }
      catch (XMLProcessingException xe)
      {
         System.err.println("Couldn't parse " + xmlfilename + ":" +
                            xe.getMessage());
         System.exit(1);
      }

      // Read the XSL file
      try
      {
        xsldoc = parser.parse(xslfilename);
      }
      catch (XMLProcessingException xe)
      {
         System.err.println("Couldn't parse " + xslfilename + ":" +
                            xe.getMessage());
         System.exit(1);
      }

      // Do the transform
      XSLProcessor processor = null;
       try
       {
          processor = new XSLProcessor(xsldoc);
          processor.process(xmldoc, System.out);
      }
      catch (XSLProcessingException xe)
      {
          System.err.println("Couldn't process " + xslfilename + " : " +
                               xe.getMessage());
           System.exit(1);
      }
  }

    /**
     * This class implements XSLT URIResolver interface. It is used to locate
     * the included xsl stylesheets available in the cache.
     */
   private class XSLURIResolver implements URIResolver
   {
      /**
       * Constructor
       *
       * @param xslCache   XSLIncludeResolver cache to be used.
       */
      XSLURIResolver(XSLIncludeResolver xslCache)
      {
         _xslCache = xslCache;
      }

      /**
       * Resolve the URI and return the result.
       *
       * @param href       href attribute of the stylesheet element.
       * @param base       base URI against which the first argument will
       *                   be made absolute if the absolute URI is required.
       * @return           Source object.
       */
      public Source resolve(String href, String base)
         throws TransformerException
      {
         // init() only creates this resolver with a non-null cache, so this is a guard for any
         // other use.
         if (_xslCache == null)
         {
            throw new TransformerException("XSLURIResolver: called without " +
                                       "a cache " + href);
         }
         Document includeDoc = null;
         try
         {
            // Lookup uses href as written; base is ignored, so relative hrefs are not made
            // absolute.
            includeDoc = _xslCache.getXSLInclude(href);
         }
         catch (XSLProcessingException xe)
         {
            throw new TransformerException("XSLURIResolver: Couldn't get " +
                                           href + " : " +
                                           xe.getMessage());
         }
         return new DOMSource(includeDoc);
      }

         /** XSLCache used by the processor to lookup includes if any */
      private XSLIncludeResolver _xslCache = null;
   }

    /** Error handler class to write to logs */
   private class XSLErrorHandler implements ErrorListener
   {
      /**
       * Constructor
       *
       * @param logHandler Log handler to write messages to.
       */
      XSLErrorHandler(XSLXMLLogHandler logHandler)
      {
         _logHandler = logHandler;
      }

      /** Extract the informative part from the parse exception */
      private String getParseExceptionInfo(TransformerException te)
      {
         String info = te.getMessageAndLocation();
         SourceLocator locator = te.getLocator();

          if (null != locator)
          {
              int lnum = locator.getLineNumber();
              // A line number of 0 is skipped, so no "(line = 0)" suffix appears.
              if (lnum != 0)
              {
                  info = info + "(line = " + lnum + ")";
              }
          }

          return info;
      }

      /**
       * Receive notification of a parser warning.
       * The parser will call this method to report a parser warning.
       * Log the warning using the log handler provided.
       *
       * @param te  The warning information encoded as an TransformerException.
       */
      public void warning(TransformerException te)
         throws TransformerException
      {
         // Warnings never abort compilation. They are logged through error(), and _logHandler is
         // non-null because init() only builds this handler when a log handler was given.
         _logHandler.error("Warning: " +
                                     getParseExceptionInfo(te));
      }

      /**
       * Receive notification of a recoverable parser error.
       * The parser will call this method to report a recoverable parser error.
       * Throw a new exception carrying the error information.
       *
       * @param te  The error information encoded as an TransformerException.
       */
      public void error(TransformerException te)
         throws TransformerException
      {
         String message = "Error: " + getParseExceptionInfo(te);
         // Throwing here turns every recoverable error into a failure of compilation or transform.
         // Only the message text survives, not the original exception.
         throw new TransformerException(message);
      }

      /**
       * Report a fatal XML parsing error.
       * Throw an exception and abort the document processing. The handler take
       * a parse exception encoded as <tt>TransformerException</tt>, convert it
       * and throw a new <tt>TransformerException</tt>
       *
       * @param te The error information encoded as an
       *           exception.
       */
      public void fatalError(TransformerException te)
         throws TransformerException
      {
         String message = "Fatal Error: " + getParseExceptionInfo(te);
         throw new TransformerException(message);
      }

       /** logger for this handler */
      private XSLXMLLogHandler _logHandler = null;
   }

   /** compiled stylesheet templates */
   private Templates _templates = null;
   /** translet package in the JAR */
   private static final String TRANSLETS_PACKAGE= "com.sun.iabs.translets";

   private void init(Document xslDoc, XSLIncludeResolver xslCache,
                        XSLXMLLogHandler errorHandler,
                        String id, boolean useTranslets)
      throws TransformerConfigurationException
   {           
	  String destTransletsDir = null;
      if (useTranslets)
      {
          String key = "javax.xml.transform.TransformerFactory";
          String value = "org.apache.xalan.xsltc.trax.TransformerFactoryImpl";
          // Setting this system property changes the factory that every later
          // TransformerFactory.newInstance() in the JVM returns, not just this one. It must stay
          // before the newInstance() call below, or this instance would not be the XSLTC factory.
          Properties props = System.getProperties();
          props.put(key, value);
          System.setProperties(props);          
          destTransletsDir = props.getProperty(TRANSLETS_LIBPATH_PROPERTY);

          // With translets on, a missing lib path property fails construction, even though the
          // path is not passed to the factory here.
          if (destTransletsDir == null)
          {
        	throw new TransformerConfigurationException (
       	    	   "Unable to determine the destination dir for XSLTC Translets.");
          }
      }

      TransformerFactory transformerFactory = TransformerFactory.newInstance();

      if (useTranslets)
      {
        // These attribute names are understood by the XSLTC factory chosen above. They are set
        // only when translets are on, because another factory may reject unknown attributes.
        transformerFactory.setAttribute("translet-name", id);
        transformerFactory.setAttribute("package-name", TRANSLETS_PACKAGE);
      }

      // Without a log handler the factory keeps its default error reporting, so warnings and
      // errors are not routed to the log.
      if (errorHandler != null)
      {
         transformerFactory.setErrorListener(new XSLErrorHandler(errorHandler));
      }
      
      // Without a cache no resolver is set, and xsl:include and xsl:import hrefs are resolved by
      // the factory's default lookup.
      if (xslCache != null)
      {
         transformerFactory.setURIResolver(new XSLURIResolver(xslCache));
      }
      
      try
      {
         // The stylesheet is compiled once into Templates here. Each process() call then takes a
         // fresh Transformer from it, because Templates may be shared across threads while a
         // Transformer may not.
         _templates = transformerFactory.newTemplates
                                   (new DOMSource(xslDoc));
      }
      catch (TransformerConfigurationException se)
      {
         // Only the message is kept; the original exception and its locator are not chained.
         throw new TransformerConfigurationException ("XSLProcessor: " +
                                          se.getMessage());
      }
      return;
   }
   
   /* Translets JAR file */
   private static final String TRANSLETS_JAR = "iabs-translets.jar";
   
   /* Translets lib path property */
   private static final String TRANSLETS_LIBPATH_PROPERTY =
              "com.sun.iabs.translets.libPath";
}
