/*
 * Tests XSLProcessor both as a command and as an object built from a parsed stylesheet DOM, an
 * include resolver, a log callback, a name and a translets flag. The cache resolver serves only
 * hello.xsl, an inline stylesheet whose hello template prints "Hello " followed by /greet/@to. The
 * stylesheet helper builds a text-output stylesheet that includes a given href and calls hello.
 * The process helper runs a processor on an inline document and decodes its output as UTF-8. After
 * each test, restoreFactory clears the system properties that translets mode relies on.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

public class XSLProcessorTest {
    private static final String XSL_NS = "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'";
    private final List<String> logged = new ArrayList<String>();
    /**
     * Each message sent to log is appended to logged.
     */
    private final XSLXMLLogHandler log = message -> logged.add(message);
    private final XSLIncludeResolver cache = href -> {
        // Any href other than hello.xsl throws, and the tests below expect XSLProcessor
        // construction to pass that failure on.
        if (!href.equals("hello.xsl")) {
            throw new XSLProcessingException("not cached: " + href);
        }
        return doc("<xsl:stylesheet version='1.0' " + XSL_NS + "><xsl:template name='hello'>"
                + "Hello <xsl:value-of select='/greet/@to'/></xsl:template></xsl:stylesheet>");
    };

    /**
     * Rethrows parse failures as unchecked exceptions, so doc can be called where
     * XMLProcessingException is not declared, such as the resolver lambda.
     */
    static Document doc(String xml) {
        try {
            return new XMLDOMBuilder().parse(new StringReader(xml), true);
        } catch (XMLProcessingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static Document stylesheet(String include) {
        // The include href is inserted as-is into the attribute.
        return doc("<xsl:stylesheet version='1.0' " + XSL_NS + "><xsl:output method='text'/>"
                + "<xsl:include href='" + include + "'/>"
                + "<xsl:template match='/'><xsl:call-template name='hello'/></xsl:template></xsl:stylesheet>");
    }

    private static String process(XSLProcessor processor, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processor.process(doc(xml), out);
        return out.toString("UTF-8");
    }

    @After
    public void restoreFactory() {
        // translets mode sets the factory for the whole JVM
        System.clearProperty("javax.xml.transform.TransformerFactory");
        // Clears the lib path that transletsNeedTheLibPath sets, so later tests start without it.
        System.clearProperty("com.sun.iabs.translets.libPath");
    }

    @Test
    public void commandTransformsTheExample() throws Exception {
        MainRunner r = MainRunner.run(XSLProcessor.class, "examples/catalog.xml", "examples/catalog.xsl");
        assertEquals(r.err, 0, r.exitCode);
        assertEquals("b1: XML & XSLT (29.90)\nb2: Directory Services (35.00)\n", r.out);
    }

    @Test
    public void commandRejectsWrongArgumentsAndBadFiles() throws Exception {
        MainRunner r = MainRunner.run(XSLProcessor.class, "examples/catalog.xml");
        // Giving a single argument prints usage. A missing stylesheet also exits with 1, reporting
        // the parse failure.
        assertEquals(1, r.exitCode);
        assertTrue(r.err, r.err.startsWith("Usage: XSLProcessor"));
        r = MainRunner.run(XSLProcessor.class, "examples/catalog.xml", "examples/missing.xsl");
        assertEquals(1, r.exitCode);
        assertTrue(r.err, r.err.startsWith("Couldn't parse examples/missing.xsl"));
    }

    @Test
    public void compiledStylesheetTakesIncludesFromTheCache() throws Exception {
        // The include is resolved during construction. The same processor then runs on two
        // different inputs, showing it can be reused.
        XSLProcessor processor = new XSLProcessor(stylesheet("hello.xsl"), cache, log, "hello", false);
        assertEquals("Hello world", process(processor, "<greet to='world'/>"));
        assertEquals("Hello again", process(processor, "<greet to='again'/>"));
    }

    @Test
    public void includeRefusedByTheCacheFailsConstruction() {
        try {
            new XSLProcessor(stylesheet("other.xsl"), cache, log, "other", false);
            fail();
        } catch (XSLProcessingException e) {
            // The resolver's own message is carried into the constructor's exception.
            assertTrue(e.getMessage(), e.getMessage().contains("not cached: other.xsl"));
        }
    }

    @Test
    public void transletsNeedTheLibPath() throws Exception {
        try {
            // In translets mode without the lib path property, construction fails with a message
            // about the translet destination directory.
            new XSLProcessor(stylesheet("hello.xsl"), cache, log, "hello", true);
            fail();
        } catch (XSLProcessingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("destination dir for XSLTC Translets"));
        }
        // Pointing the lib path at the JVM temp directory lets construction succeed, and
        // restoreFactory removes the property afterwards.
        System.setProperty("com.sun.iabs.translets.libPath", System.getProperty("java.io.tmpdir"));
        XSLProcessor processor = new XSLProcessor(stylesheet("hello.xsl"), cache, log, "hello", true);
        assertEquals("Hello translets", process(processor, "<greet to='translets'/>"));
    }
}
