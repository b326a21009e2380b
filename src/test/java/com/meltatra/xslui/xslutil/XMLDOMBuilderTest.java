/*
 * Tests XMLDOMBuilder from its command line down to single methods. It covers parsing from a path,
 * a file, a stream and a reader, parse errors, and copying through an XMLDOMContentHandler. It
 * also covers merging children, attributes and string fragments into an element, and dumping to
 * files. Most checks compare the text of dump(): an XML declaration followed by one-space
 * indentation.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLDOMBuilderTest {
    /**
     * The escaped characters test round-tripping, the whitespace between elements tests stripping,
     * and secret is the element the content handler skips. Stripped, a has 2 children (b, secret);
     * kept, it has 5, with three whitespace text nodes around them.
     */
    private static final String XML = "<a x='1 &lt; 2'>\n  <b>t &amp; u</b>\n  <secret/>\n</a>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String dump(Node node) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLDOMBuilder.dumpNode(node, out);
        return out.toString("UTF-8");
    }

    @Test
    public void commandPrintsTheParsedDocument() throws Exception {
        // The path is relative to the working directory. The command prints its result on standard
        // error after 'Result: ', and without an argument it exits with 1 and a usage line.
        MainRunner r = MainRunner.run(XMLDOMBuilder.class, "examples/catalog.xml");
        assertEquals(r.err, 0, r.exitCode);
        assertTrue(r.err, r.err.startsWith("Result: \n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<catalog>"));
        assertTrue(r.err, r.err.contains("<title>XML &amp; XSLT</title>"));
        r = MainRunner.run(XMLDOMBuilder.class);
        assertEquals(1, r.exitCode);
        assertTrue(r.err, r.err.startsWith("Usage: XMLDOMBuilder"));
    }

    @Test
    public void parsesFromEverySourceStrippingWhiteSpaceOrNot() throws Exception {
        XMLDOMBuilder builder = new XMLDOMBuilder();
        File file = tmp.newFile("a.xml");
        Files.write(file.toPath(), XML.getBytes("UTF-8"));
        String expected = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<a x=\"1 &lt; 2\">\n <b>t &amp; u</b>\n <secret />\n</a>\n";
        // A path, a File and a stream with stripping all give the same dump.
        assertEquals(expected, dump(builder.parse(file.getPath())));
        assertEquals(expected, dump(builder.parse(file)));
        assertEquals(expected, dump(builder.parse(new ByteArrayInputStream(XML.getBytes("UTF-8")), true)));
        Document stripped = builder.parse(new StringReader(XML), true);
        assertEquals(2, stripped.getDocumentElement().getChildNodes().getLength());
        Document kept = builder.parse(new StringReader(XML), false);
        assertEquals(5, kept.getDocumentElement().getChildNodes().getLength());
    }

    @Test
    public void parseFailuresThrow() throws Exception {
        List<String> logged = new ArrayList<String>();
        XMLDOMBuilder builder = new XMLDOMBuilder(message -> logged.add(message));
        try {
            // The fatal parse error reaches the exception message with the prefix written by
            // XMLErrorHandler.fatalError.
            builder.parse(new StringReader("<a><b></a>"), true);
            fail();
        } catch (XMLProcessingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("parsing failed: Fatal Error: "));
        }
        try {
            // An empty path is refused before any parse.
            new XMLDOMBuilder().parse("", true);
            fail();
        } catch (XMLProcessingException e) {
            assertEquals("path is empty", e.getMessage());
        }
    }

    @Test
    public void copiesThroughTheContentHandler() throws Exception {
        XMLDOMBuilder builder = new XMLDOMBuilder();
        Document orig = builder.parse(new StringReader(XML), true);
        // A copy made with no handler dumps the same as the original.
        assertEquals(dump(orig), dump(builder.newDocument(orig)));
        final List<String> seen = new ArrayList<String>();
        Document copy = builder.newDocument(orig, new XMLDOMContentHandler() {
            public boolean SkipElementHandler(Node node) {
                return node.getNodeName().equals("secret");
            }
            public void elementHandler(Element element, Document doc) {
                seen.add(element.getTagName());
            }
        });
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<a x=\"1 &lt; 2\">\n <b>t &amp; u</b>\n</a>\n", dump(copy));
        // elementHandler runs after an element's children are done, so b is reported before a, and
        // the skipped secret is not reported at all.
        assertEquals("[b, a]", seen.toString());
    }

    @Test
    public void copiesChildrenAttributesAndStrings() throws Exception {
        XMLDOMBuilder builder = new XMLDOMBuilder();
        Document orig = builder.parse(new StringReader(XML), true);
        Document dest = builder.parse(new StringReader("<c y='2'/>"), true);
        Element c = dest.getDocumentElement();
        // Children and attributes of a are added beside what c already holds, and a fragment with
        // two roots adds both, so c ends with x, y and four child elements.
        builder.copyChildren(orig.getDocumentElement(), c);
        builder.copyAttributes(orig.getDocumentElement(), c);
        builder.insertNodeFromString(dest, c, "<d>1</d><e/>");
        assertEquals("<c x=\"1 &lt; 2\" y=\"2\">\n <b>t &amp; u</b>\n <secret />\n <d>1</d>\n <e />\n</c>\n",
                dump(c));
        try {
            builder.insertNodeFromString(dest, c, "<d>");
            fail();
        } catch (XMLProcessingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Can not insert node from XML string"));
        }

        // Inserting from a string and parsing share the builder's parser, one thread at a time.
        final XMLDOMBuilder shared = XMLDOMBuilder.getInstance();
        final Document target = shared.newDocument();
        final Element root = (Element) target.appendChild(target.createElement("r"));
        Thread inserter = new Thread(() -> {
            try {
                for (int i = 0; i < 2000; i++) {
                    shared.insertNodeFromString(target, root, "<d>" + i + "</d>");
                }
            } catch (XMLProcessingException e) {
                root.setAttribute("failed", e.getMessage());
            }
        });
        inserter.start();
        // The parse loop stops early once the inserter has ended; a failure is stored as an
        // attribute so the final assertion prints it.
        for (int i = 0; i < 2000 && inserter.isAlive(); i++) {
            shared.parse(new StringReader(XML), true);
        }
        inserter.join();
        assertEquals(root.getAttribute("failed"), 2000, root.getChildNodes().getLength());
    }

    @Test
    public void dumpsToFiles() throws Exception {
        Document doc = new XMLDOMBuilder().parse(new StringReader(XML), true);
        File file = tmp.newFile();
        XMLDOMBuilder.dumpNode(doc, file.getPath());
        // Reading the dumped file back decodes &lt; in the attribute to '<'.
        assertEquals(new XMLDOMBuilder().parse(file).getDocumentElement().getAttribute("x"), "1 < 2");
        // Dumping children overwrites the file with each child at top level and no declaration;
        // the stripped document has only b and secret.
        XMLDOMBuilder.dumpChildrenOfNode(doc.getDocumentElement(), file.getPath());
        assertEquals("<b>t &amp; u</b>\n<secret />\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
