/*
 * Tests XMLTranslator both as a command run through MainRunner and as an object. A dictionary file
 * is written into a temporary folder, loaded, used to translate a parsed DOM, extended by loading
 * pages, and dumped back to a file. Inputs are written with write and results are checked by
 * reading files back with read. The only state the tests share is the TemporaryFolder rule, which
 * is fresh for each test.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XMLTranslatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the content as UTF-8 under the per-test temporary root, so file names like dic.xml
     * can repeat across tests without clashing.
     */
    private File write(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void commandAddsTheStylesheetWordsToTheDictionary() throws Exception {
        // Copies the example dictionary first, so the command's in-place update never touches
        // examples/dictionary.xml.
        File dic = write("dictionary.xml", read(new File("examples/dictionary.xml")));
        MainRunner r = MainRunner.run(XMLTranslator.class, "examples/page.xsl", dic.getPath());
        assertEquals(r.err, 0, r.exitCode);
        String words = read(dic);
        // The three $$ keys found in page.xsl are expected last, each on its own line indented by
        // two spaces, just before the closing tag.
        assertTrue(words, words.contains("<word key=\"$$Catalog\">Catalogue</word>\n"
                + "  <word key=\"$$Our books\">Our books</word>\n"
                + "  <word key=\"$$Prices in euros\">Prices in euros</word>\n</dictionary>"));
        // Both failure cases are checked only for a nonzero exit code and a fragment of the error
        // text.
        r = MainRunner.run(XMLTranslator.class, "examples/page.xsl");
        assertTrue(r.err, r.exitCode != 0 && r.err.contains("No file provided"));
        r = MainRunner.run(XMLTranslator.class, "examples/page.xsl", "missing.xml");
        assertTrue(r.err, r.exitCode != 0 && r.err.contains("Dictionary file not found"));
    }

    @Test
    public void translatesLoadsAndDumps() throws Exception {
        File dic = write("dic.xml", "<dictionary><translate>h1</translate>"
                + "<word key='Hello'>Bonjour</word><word key='bye'>Au revoir</word></dictionary>");
        XMLTranslator translator = new XMLTranslator(dic, null);
        // Only word entries are counted, so the translate element does not add to the two.
        assertEquals(2, translator.size());
        Document page = new XMLDOMBuilder().parse(new StringReader(
                "<p><h1>Hello</h1><h2>Hello</h2><h1>Hello you</h1></p>"), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only h1 text that equals a whole key is replaced: h2 is not listed under translate, and
        // "Hello you" differs from the key "Hello".
        XMLDOMBuilder.dumpNode(translator.translate(page).getDocumentElement(), out);
        assertEquals("<p>\n <h1>Bonjour</h1>\n <h2>Hello</h2>\n <h1>Hello you</h1>\n</p>\n", out.toString("UTF-8"));

        // Loading adds each new h1 text as a word mapped to itself. "Zebra & co" and "apple" are
        // new, "Hello" keeps Bonjour, and the h1 holding only an element adds nothing, so the size
        // goes from 2 to 4.
        translator.load(write("page.xml", "<p><h1>Zebra &amp; co</h1><h1>Hello</h1><h1>apple</h1><h1><b>x</b></h1></p>"));
        assertEquals(4, translator.size());
        File dumped = new File(tmp.getRoot(), "dumped.xml");
        translator.dumpToFile(dumped);
        // The expected dump lists words in case-insensitive order (apple, bye, Hello, Zebra) and
        // escapes & again in both attribute and text.
        assertTrue(read(dumped), read(dumped).endsWith("<translate>h1</translate>\n"
                + "  <word key=\"apple\">apple</word>\n  <word key=\"bye\">Au revoir</word>\n"
                + "  <word key=\"Hello\">Bonjour</word>\n  <word key=\"Zebra &amp; co\">Zebra &amp; co</word>\n"
                + "</dictionary>\n"));
        assertEquals(4, new XMLTranslator(dumped, null).size());
    }

    @Test
    public void prefixSelectsTheWordsAndStripsItself() throws Exception {
        File dic = write("dic.xml", "<dictionary><prefix>$$</prefix><translate>h1</translate></dictionary>");
        XMLTranslator translator = new XMLTranslator(dic, null);
        // With prefix $$, only texts starting with it are loaded, so Cancel is skipped. The key
        // keeps the prefix, but the value drops it.
        translator.load(write("page.xml", "<p><h1>$$Save\n\tall</h1><h1>Cancel</h1></p>"));
        translator.dumpToFile(dic);
        assertTrue(read(dic), read(dic).contains("<prefix>$$</prefix>"));
        // The newline and tab in the key are written as character references; otherwise XML
        // attribute normalization would turn them into spaces when the file is read again.
        assertTrue(read(dic), read(dic).contains("<word key=\"$$Save&#10;&#9;all\">Save\n\tall</word>"));
        XMLTranslator reloaded = new XMLTranslator(dic, null);
        assertEquals(1, reloaded.size());
        Document page = new XMLDOMBuilder().parse(new StringReader("<h1>$$Save\n\tall</h1>"), true);
        assertEquals("Save\n\tall", reloaded.translate(page).getDocumentElement().getTextContent());
    }

    @Test
    public void badDictionariesAreRejected() throws Exception {
        // Each case pairs a bad dictionary with a fragment of its expected message. The last case
        // is malformed XML, which is reported as a parser fatal error.
        String[][] cases = {
            {"<dictionary><x/></dictionary>", "Unknown element: x"},
            {"<dictionary><word key='a'>1</word><word key='a'>2</word></dictionary>", "Duplicated key: a"},
            {"<dictionary><word k='a'>1</word></dictionary>", "Wrong attribute name for word element:k"},
            {"<dictionary><translate>a</dictionary>", "Fatal Error: "},
        };
        for (String[] c : cases) {
            try {
                // Every case overwrites bad.xml, and the lambda drops any messages passed to it.
                new XMLTranslator(write("bad.xml", c[0]), message -> { });
                fail(c[0]);
            } catch (XMLProcessingException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
