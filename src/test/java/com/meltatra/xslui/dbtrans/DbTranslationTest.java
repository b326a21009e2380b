/*
 * Tests DbTranslation and DbTranslationTable against xlate templates written into a temporary
 * folder. setUp builds the shared translation from a user template, a group template and
 * notes.xml, which the xlate file filter ignores. Tests feed it stub entries from entry(), compare
 * the XML from xml(), and check failure codes with assertCode. A test that calls translation()
 * again replaces both trans and dir, so the table test relies on dir still naming the setUp
 * folder.
 */
package com.meltatra.xslui.dbtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.meltatra.xslui.xslutil.XMLDOMBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DbTranslationTest {
    /**
     * Worked through the first test's entry: two mail values give two mail elements, and only the
     * last keeps type='internet'. db:var:tel[0] and [1] take the '|' parts 555-1 and 555-2.
     * db:param keeps only /home/jd. db:count numbers only phones whose field exists, so home=1 and
     * cell=3 get n=1 and n=2. extra, whose only field is absent, disappears with its literal note.
     */
    private static final String USER = "<User id='db:uid' kind='person'>"
            + "<name>db:cn<lang>en</lang></name>"
            + "<mail type='internet'>db:mail</mail>"
            + "<phone label='db:var:tel[0]' all='db:tel'>db:var:tel[1]</phone>"
            + "<display>db:expr:db:givenname\n\t+ ' ' + db:sn || 'anonymous'</display>"
            + "<profile>db:xml:profile</profile>"
            + "<home>db:param:homedir</home>"
            + "<phones><phone n='db:count:'>db:home</phone><phone n='db:count:'>db:work</phone>"
            + "<phone n='db:count:'>db:cell</phone></phones>"
            + "<extra note='x'><unused>db:nothing</unused></extra>"
            + "</User>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(10);
    private DbTranslation trans;
    private File dir;

    /** An entry: its db types, then "field=value;value" pairs. */
    static DbTranslatable entry(final String types, String... fields) {
        final Map<String, String[]> values = new HashMap<String, String[]>();
        for (String field : fields) {
            int eq = field.indexOf('=');
            values.put(field.substring(0, eq), field.substring(eq + 1).split(";"));
        }
        return new DbTranslatable() {
            public String[] getDbTypes() {
                return types.split(",");
            }
            public String[] getDbValue(String fieldName) {
                return values.get(fieldName);
            }
        };
    }

    /**
     * Takes file names and contents in pairs and writes them into a fresh folder, which also
     * becomes dir.
     */
    private DbTranslation translation(String... templates) throws Exception {
        dir = tmp.newFolder();
        for (int i = 0; i < templates.length; i += 2) {
            Files.write(new File(dir, templates[i]).toPath(), templates[i + 1].getBytes("UTF-8"));
        }
        return new DbTranslation(dir);
    }

    static String xml(Node node) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLDOMBuilder.dumpNode(node, out, true);
        // Dropping each newline and the indentation after it lets the expected strings be written
        // on one line.
        return out.toString("UTF-8").replaceAll("\n *", "");
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so an entry that translates
     * fails the test; the message names the actual failure.
     */
    private void assertCode(int code, DbTranslatable entry) throws Exception {
        try {
            trans.translate(entry);
            fail();
        } catch (DbTransException e) {
            assertEquals(e.getMessage(), code, e.getErrorCode());
        }
    }

    @Before
    public void setUp() throws Exception {
        trans = translation("xlate-user.xml", USER, "xlate-group.xml", "<Group><gname>db:ou</gname></Group>",
                "notes.xml", "<notes/>");
    }

    @Test
    public void translatesAnEntryThroughItsTemplate() throws Exception {
        // Of these types only 'user' has a template, so top and PERSON are passed over and
        // xlate-user.xml builds the element.
        Element user = trans.translate(entry("top,PERSON,user", "uid=jd", "cn=Jane Doe", "mail=j@x.org;jd@x.org",
                "tel=555-1|555-2", "givenname=Jane", "sn=Doe", "profile=<pet>cat</pet><age>7</age>",
                "homedir=/home/jd;/home/other", "home=1", "cell=3"));
        assertEquals("dummyElement", user.getParentNode().getNodeName());
        assertEquals("<User id=\"jd\" kind=\"person\"><name>Jane Doe<lang>en</lang></name>"
                + "<mail>j@x.org</mail><mail type=\"internet\">jd@x.org</mail>"
                + "<phone all=\"555-1|555-2\" label=\"555-1\">555-2</phone><display>Jane Doe</display>"
                + "<profile><pet>cat</pet><age>7</age></profile><home>/home/jd</home>"
                + "<phones><phone n=\"1\">1</phone><phone n=\"2\">3</phone></phones></User>", xml(user));

        Document doc = new XMLDOMBuilder().newDocument();
        Element hanger = (Element) doc.appendChild(doc.createElement("result"));
        // With a hanger, each result is appended to it in call order. For an entry with only cn,
        // id vanishes but the literal kind stays, and display falls back to 'anonymous'.
        trans.translate(entry("user", "cn=Al"), hanger);
        trans.translate(entry("group", "ou=staff"), hanger);
        assertEquals("<result><User kind=\"person\"><name>Al<lang>en</lang></name><display>anonymous</display></User>"
                + "<Group><gname>staff</gname></Group></result>", xml(hanger));
    }

    @Test
    public void translateErrors() throws Exception {
        // Expected codes: 7 when no type has a template, 8 when the group template finds none of
        // its fields, 4 for a db:xml value that is not well formed, and 10 for a null entry here
        // and a null hanger below.
        assertCode(7, entry("device", "cn=x"));
        assertCode(8, entry("group", "other=x"));
        assertCode(4, entry("user", "profile=<pet>"));
        assertCode(10, null);
        try {
            trans.translate(entry("user", "cn=x"), null);
            fail();
        } catch (DbTransException e) {
            assertEquals(10, e.getErrorCode());
        }
    }

    @Test
    public void literalAttributesDoNotTakeOtherValues() throws Exception {
        // The phone element gets its value only through an attribute, and the test expects its
        // literal type attribute to be gone.
        trans = translation("xlate-user.xml", "<User><phone number='db:phone' type='work'/><name>db:cn</name></User>");
        assertEquals("<User><phone number=\"555-1234\" /><name>x</name></User>",
                xml(trans.translate(entry("user", "phone=555-1234", "cn=x"))));
    }

    @Test
    public void xmlValuesAttachTheirElement() throws Exception {
        trans = translation("xlate-user.xml", "<User><info src='db:uid'>db:xml:profile</info></User>",
                "xlate-bare.xml", "<Bare><info>db:xml:profile</info></Bare>");
        // Parsed db:xml content goes inside the template element, which keeps its own attributes.
        assertEquals("<User><info src=\"jdoe\"><pet>cat</pet></info></User>",
                xml(trans.translate(entry("user", "uid=jdoe", "profile=<pet>cat</pet>"))));
        assertEquals("<Bare><info><pet>cat</pet></info></Bare>",
                xml(trans.translate(entry("bare", "profile=<pet>cat</pet>"))));
    }

    @Test
    public void looksUpTypesAndAttributes() throws Exception {
        String[] types = trans.getXMLTypes();
        Arrays.sort(types);
        // Only the root names of xlate files count; the db type comes back upper case, and the XML
        // type lookup is case sensitive.
        assertEquals("[Group, User]", Arrays.toString(types));
        assertEquals("USER", trans.getDbTypeForXMLType("User"));
        assertNull(trans.getDbTypeForXMLType("user"));
        trans = translation("xlate-group.xml", "<Group><gname>db:OU</gname><alias>db:ou</alias>"
                + "<label>db:expr:db:givenName + ' ' + db:sn</label><mail>db:expr:db:mail || 'none'</mail></Group>",
                "xlate-device.xml", "<Device id='db:uid'><owner>db:var:cn[0]</owner><alias>db:ou</alias></Device>");
        // Field names are lower-cased and kept once, in first-seen order, so OU and ou give one
        // ou, and fields inside expressions count too. A type with no template gives null.
        assertEquals("[ou, givenname, sn, mail]",
                Arrays.toString(trans.getDbAttributeList(new ArrayList(Arrays.asList("Group")))));
        assertNull(trans.getDbAttributeList(new ArrayList(Arrays.asList("Other"))));
        String[] all = trans.getAllDbAttributeList();
        Arrays.sort(all);
        // The union over both templates also takes attribute and db:var fields, with ou listed
        // once.
        assertEquals("[cn, givenname, mail, ou, sn, uid]", Arrays.toString(all));
    }

    @Test
    public void xlatesXPathsToFields() throws Exception {
        // Each XPath over the template maps to the fields behind the nodes it selects: an element,
        // an attribute, or an expression.
        assertEquals("[cn]", trans.xlateXPathField("/User/name", false, null).toString());
        assertEquals("[uid]", trans.xlateXPathField("/User/@id", false, null).toString());
        assertEquals("[home, work, cell]", trans.xlateXPathField("/User/phones", true,
                new ArrayList(Arrays.asList("User"))).toString());
        assertEquals("[givenname, sn]", trans.xlateXPathField("/User/display", false, null).toString());
        trans = translation("xlate-user.xml", "<User><mail>db:expr:db:mail || 'none'</mail></User>");
        assertEquals("[mail]", trans.xlateXPathField("//mail", true, null).toString());
        try {
            // A type list naming no template fails with code 7, and an unparsable XPath fails with
            // code 3.
            trans.xlateXPathField("/User", true, new ArrayList(Arrays.asList("Device")));
            fail();
        } catch (DbTransException e) {
            assertEquals(7, e.getErrorCode());
        }
        try {
            trans.xlateXPathField("/User[", true, null);
            fail();
        } catch (DbTransException e) {
            assertEquals(e.getMessage(), 3, e.getErrorCode());
        }
    }

    @Test
    public void tableSharesOneTranslationPerDirectory() throws Exception {
        DbTranslationTable table = DbTranslationTable.getInstance();
        // Two path forms of one directory share one DbTranslation; a missing directory and one
        // without xlate files both fail with code 1.
        assertSame(table.getDbTransObj(dir), table.getDbTransObj(new File(dir, "../" + dir.getName())));
        for (File bad : new File[] {new File(dir, "missing"), tmp.newFolder("empty")}) {
            try {
                table.getDbTransObj(bad);
                fail();
            } catch (DbTransException e) {
                assertEquals(1, e.getErrorCode());
            }
        }
    }
}
