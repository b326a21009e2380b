package com.meltatra.xslui.dbtrans;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class for mapping between the XML definitions of the object types and the
 * DB schema/application objects.
 * <p>
 * DbTranslation is constructed using the path to the location of the XML
 * translation files. The constructor reads the files from the directory whose
 * names have "xlate-" as a beginning of the file name.
 */
public class DbTranslation {
    protected XMLDOMBuilder _domBuilder = null;

    /**
     * Parallel to _xlate_entry_types and _xlate_names: index i in all three describes the same
     * xlate file, in the order loadXlateDocs listed the directory. Lookups find an index in one
     * list and read the document or name at that same index, so the three must always be filled
     * together.
     */
    private Document[] _dom_tables = null;

    // Hashtable will contain the set of attributes that should be retrieved
    // from the returned results. The hashtable will contain entries of pair
    // (Type, Array of attributes for that type). If Type == "All" -> this
    // array will contain the full
    // list of attributes (among all data
    // types) that should be retrieved.
    private Hashtable _return_attributes = null;

    private ArrayList _xlate_entry_types = null;

    private ArrayList _xlate_names = null; // upper-cased names taken from the xlate file names

    /**
     * Constructor that should be used to create a DbTranslation object.
     * 
     * @param configPath A file object pointing to the directory that contains
     *        the translation XML files. These files have the name
     *        "xlate-*.xml".
     * @throws DbTransException if the parameters passed are not valid or null.
     */
    public DbTranslation(File configPath) throws DbTransException {
        if (configPath == null) {
            throw (new DbTransException(10, "null configPath"));
        }

        try {
            _domBuilder = XMLDOMBuilder.getInstance();
        } catch (XMLProcessingException e) {
            throw (new DbTransException(3,
                    ("Can not create XMLDOMBuilder : " + e.getMessage())));
        }

        _xlate_entry_types = new ArrayList();
        _xlate_names = new ArrayList();

        // Must run before loadRetAttribs, which reads the list and the documents filled here.
        _dom_tables = loadXlateDocs(_xlate_entry_types, _xlate_names, configPath);

        _return_attributes = loadRetAttribs(_xlate_entry_types, _dom_tables);

    }

    /**
     * The method translates from the object passed as dbEntry to XML structure
     * and insert it to the docHanger as a child node. The mapping of the
     * attribute values is done according to the DbTranslation that was
     * constructed within the DbTranslation constructor.
     * 
     * @param dbEntry The object of type DbTranslatable that will be translated
     *        to XML.
     * @param docHanger Document where the return value should be inserted as a
     *        subtree.
     * @return The XML element as a root of the generated XML subtree.
     */
    public Element translate(DbTranslatable dbEntry, Element docHanger) throws DbTransException {
        if (dbEntry == null) {
            throw (new DbTransException(10, "null dbEntry"));
        }

        if (docHanger == null) {
            throw (new DbTransException(10, "null docHanger"));
        }

        Document resultTree = docHanger.getOwnerDocument();
        if (resultTree == null) {
            throw (new DbTransException(10, "null resultTree"));
        }

        // gets set of db types to translate
        String[] dbTypes = dbEntry.getDbTypes();
        if (dbTypes == null) {
            throw (new DbTransException(7, "translate: getDbTypes returned null"));
        }

        // Get the document from translation table that have same name as
        // db type of dbEntry.
        int xlateIndex = -1;
        for (int i = 0; i < dbTypes.length; i++) {
            if (dbTypes[i] == null) {
                throw (new DbTransException(7, "translate: null dbType"));
            }
            // Matching ignores case because _xlate_names holds upper-cased names. The first type,
            // in dbEntry's order, that has a template wins.
            xlateIndex = _xlate_names.indexOf(dbTypes[i].toUpperCase());

            if (xlateIndex != -1) {
                break;
            }
        }

        // dbTypes must not be empty, since the message reads dbTypes[0].
        if (xlateIndex == -1) {
            throw (new DbTransException(7,
                    ("translate: can't find xlate template for " + dbTypes[0])));
        }

        Document xlateDoc = _dom_tables[xlateIndex];
        if (xlateDoc == null) {
            throw (new DbTransException(7,
                    ("translate: wrong xlate template: " + xlateIndex + " for " + dbTypes.toString())));
        }

        // Create new document fragment, which will be filled up and
        // attached to docHanger eventually.
        DocumentFragment docFrag = resultTree.createDocumentFragment();
        // Process the subtree of the xlateDoc
        processXlateTree(xlateDoc.getDocumentElement(), dbEntry,
                     false, docFrag, resultTree, null);

        // The fragment has no children when nothing in the template
        // produced any data.
        if (!docFrag.hasChildNodes()) {
            throw (new DbTransException(8, "translate: doc fragment has no child"));
        }

        // get the only child element of the docFrag
        Element elt = (Element) docFrag.getFirstChild();
        // The template root has no element siblings, and only elements are appended, so the
        // fragment holds at most this one element and the cast holds.
        if (elt == null) {
            throw (new DbTransException(7, "translate: doc fragment has null child"));
        }

        // elt is read before appending because the fragment is empty afterwards. elt stays valid
        // as a child of docHanger.
        docHanger.appendChild(docFrag);

        // return element under the fragment.
        return elt;
    }

    /**
     * The version of translate() that accepts one parameter: the source object
     * to translate. The result DOM tree is kept locally, and returned as a value
     * of this method.
     * 
     * @param dbEntry The object of type DbTranslatable that will be translated
     *        to XML.
     * @return The XML element as a root of the generated XML subtree. The full
     *         DOM tree is constructed locally in this method.
     */
    public Element translate(DbTranslatable dbEntry) throws DbTransException {
        if (dbEntry == null) {
            throw (new DbTransException(10, "null dbEntry"));
        }

        Document dummyDoc = null;
        Element dummyElement = null;

        try {
            // The result is hung under a throwaway "dummyElement" in a new document, so that
            // element is the parent of the returned element.
            dummyDoc = _domBuilder.newDocument();
            dummyElement = dummyDoc.createElement("dummyElement");
            dummyDoc.appendChild(dummyElement);
        } catch (DOMException e) {
            throw (new DbTransException(3,
                    ("DbTranslation.translate: " + "Creation of dummyDoc failed : " + e.getMessage())));
        }

        return translate(dbEntry, dummyElement);
    }

    // Class specific methods
    /**
     * Return the db type for a specified XML type. If the XML type is unknown,
     * return null. This method should be used by DB methods to get proper values
     * of db types and names needed for inserting/updating records.
     * 
     * @return the db type for a specific XML type
     */
    public String getDbTypeForXMLType(java.lang.String xmlType) {
        // Exact, case-sensitive match on the root element name. The result is the upper-cased part
        // of the file name, e.g. root User in xlate-user.xml gives "USER".
        int xlateIndex = _xlate_entry_types.indexOf(xmlType);
        if (xlateIndex == -1) {
            // Notice! The function returns null instead of throwing
            // the exception.
            return null;
        }

        return (String) _xlate_names.get(xlateIndex);
    }

    /**
     * Get the list of XML types.
     * 
     * @return the XML types as a list (array) of strings.
     */
    public String[] getXMLTypes() {
        return (String[]) _xlate_entry_types.toArray(new String[_xlate_entry_types.size()]);
    }

    /**
     * The method gets the set of attribute names related to a specific set of db
     * type names. This mapping between db type names and attribute names is
     * defined by the data in the configuration files that are used to
     * parameterize the DbTranslation.
     * 
     * @param dbTypes the list of db type names to get the list of attribute names
     * @return the list of attribute names for the passed db type names.
     */
    public String[] getDbAttributeList(ArrayList dbTypes) {
        // Keys are root element names as stored by loadRetAttribs. Names come back lower-cased,
        // once each ignoring case, and without blanks. The result is null when dbTypes is null or
        // nothing was found.
        if (dbTypes == null) {
            return null;
        }
        ArrayList tmp = new ArrayList();
        String[] sTmp = null;
        for (int i = 0; i < dbTypes.size(); i++) {
            if (dbTypes.get(i) != null) {
                sTmp = (String[]) _return_attributes.get(dbTypes.get(i));
                if (sTmp != null && sTmp.length > 0) {
                    for (int j = 0; j < sTmp.length; j++) {
                        if (!containsCaseInsensitive(tmp, sTmp[j]) && sTmp[j] != null && sTmp[j].length() > 0) {
                            tmp.add(sTmp[j].toLowerCase());
                        }
                    }
                }
            }
        }

        if (tmp.size() != 0) {
            return (String[]) tmp.toArray(new String[0]);
        }

        return null;

    }

    /**
     * The method returns all of the DB attributes used in the configuration
     * files.
     * 
     * @return the list of all db attributes.
     */
    public String[] getAllDbAttributeList() {
        return (String[]) _return_attributes.get("All");
    }

    /**
     * Translate an XPath field into a list of database fields.
     * 
     * @param xpathField The xpath like "/xmlobj/User/@uid"
     * @param deepSearch whether to search deeply
     * @param entryTypes Restrict searches to these entry types if not null
     * @return The ArrayList of database fields such as "s_user_00x.cpuid",
     *         null if none can be found.
     */
    public ArrayList xlateXPathField(String xpathField, boolean deepSearch, ArrayList entryTypes)
            throws DbTransException {
        ArrayList dbFieldArray = new ArrayList();
        xlateXPathField(xpathField, deepSearch, entryTypes, dbFieldArray);
        if (dbFieldArray.isEmpty()) {
            return null;
        } else {
            return dbFieldArray;
        }
    }

    /**
     * Translate an XPath field into a list of database fields.
     * 
     * @param xpathField The xpath like "/xmlobj/User/@uid"
     * @param deepSearch whether to search deeply
     * @param entryTypes Restrict searches to these entry types if not null
     * @param dbAttrs ArrayList to return found db field names in.
     */
    public void xlateXPathField(String xpathField, boolean deepSearch, ArrayList entryTypes, ArrayList dbAttrs)
            throws DbTransException {
        if (xpathField == null) {
            throw (new DbTransException(10, "null xpathField"));
        }
        if (dbAttrs == null) {
            throw (new DbTransException(10, "null dbAttrs"));
        }

        // entryTypes are root element names. An unknown one throws DbTransException 7 from
        // getXlateTreeForXMLType before any search runs.
        Document[] xlates;
        // If no entryTypes specified get all entry types.
        if ((entryTypes == null) || entryTypes.isEmpty()) {
            xlates = _dom_tables;
        } else {
            xlates = new Document[entryTypes.size()];
            for (int i = entryTypes.size() - 1; i >= 0; i--) {
                xlates[i] = getXlateTreeForXMLType((String) entryTypes.get(i));
            }
        }

        for (int ets = 0; ets < xlates.length; ets++) {
            Document xlate_doc = xlates[ets];
            ArrayList found_nodes = new ArrayList(6);
            Node xlatebase = xlate_doc.getDocumentElement();

            try {
                XPathTools.getNodesByXPath(xlatebase, xpathField, found_nodes);
            } catch (XSLProcessingException xpe) {
                throw (new DbTransException(3,
                        ("XSL Exception is: " + xpe.toString())));
            }

            for (int i = 0; i < found_nodes.size(); i++) {
                Node found_node = (Node) found_nodes.get(i);
                // With deepSearch, a matched element contributes every reference in its subtree.
                // Otherwise a matched node contributes only its own value.
                if (found_node instanceof Element && deepSearch == true) {
                    addChildren(found_node, dbAttrs);
                } else {
                    getNodeContent(found_node, dbAttrs);
                }
            }
        }
    }

    /**
     * Loads the xlate-*.xml files of db_config_dir. The root element names are
     * added to entry_types and the upper-cased names taken from the file names
     * are added to xlate_names.
     */
    private Document[] loadXlateDocs(ArrayList entry_types, ArrayList xlate_names, File db_config_dir)
            throws DbTransException {
        XlateFilenameFilter xlate_filter = new XlateFilenameFilter();
        // File.list returns null when the path is not a directory or cannot be read.
        String[] xlate_list = db_config_dir.list(xlate_filter);
        if (xlate_list == null) {
            throw (new DbTransException(1,
                    ("loadXlateDocs: directory doesn't exist " + db_config_dir.toString())));
        }
        if (xlate_list.length <= 0) {
            throw (new DbTransException(1,
                    ("loadXlateDocs: no xlate-*.xml file found under " + db_config_dir.toString())));
        }

        Document[] dom_tables = new Document[xlate_list.length];

        for (int x = 0; x < xlate_list.length; x++) {
            String xlate_filename = xlate_list[x];
            File db_xlate_file = new File(db_config_dir, xlate_filename);
            if (!db_xlate_file.canRead()) {
                throw (new DbTransException(1, (db_config_dir + xlate_filename)));
            }

            Document xlate_doc;
            String entry_type;
            try {
                xlate_doc = _domBuilder.parse(db_xlate_file);
                // The root element name becomes the XML type of this file.
                entry_type = xlate_doc.getDocumentElement().getNodeName();
            } catch (XMLProcessingException xpe) {
                throw (new DbTransException(2, (db_config_dir + xlate_filename)));
            }
            // Worked: "xlate-user.xml" becomes "XLATE-USER.XML", and substring(6, 10) gives
            // "USER". This relies on the filter leaving only names with the six-character prefix
            // and the four-character suffix.
            entry_types.add(entry_type);
            // strip the "xlate-" prefix and the ".xml" suffix
            xlate_names.add(xlate_filename.toUpperCase().substring(
                    6,
                    xlate_filename.length() - 4));
            dom_tables[x] = xlate_doc;
        }
        return dom_tables;
    }

    /**
     * Adds the db field names referenced by a "db:" expression to
     * retDBattribs. Returns true if a field name was added.
     */
    private static boolean processDBexpr(String tmpstr, ArrayList retDBattribs) {

        // Adds the field names that a db: value refers to. Only the first letter after "db:" picks
        // the branch, so db:param: and db:count: values fall to the default, add nothing and
        // return false. Worked: "db:cn" adds "cn", and "db:var:mail[1]" adds "mail".
        boolean retval = false;
        // The search starts after "db:" so that the colon of the prefix itself is not counted.
        int first_sep = tmpstr.indexOf(':', "db:".length());
        // If no further colons found, then this is an instruction
        // to use a particular db field -- otherwise it's an
        // xml, expr or var instruction
        if (first_sep == -1) {
            retDBattribs.add(tmpstr.substring("db:".length()));
            retval = true;
        } else {
            switch (tmpstr.charAt("db:".length())) {
            case 'x':
                // db:xml -> contains xml text to be set into the tree
                // (i.e. not a variable).
                retDBattribs.add(tmpstr.substring("db:xml:".length()));
                retval = true;
                break;
            case 'e':
                // db:expr, DB expression string concatenated using (plus) sign.
                // Each name follows a "db:" after the "db:expr:" prefix and ends before the
                // next '+' or '|', without the white space before it.
                int start_index = "db:expr:".length(); // position of the next "db:"
                while (true) {
                    start_index = tmpstr.indexOf("db:", start_index);
                    if (start_index == -1) {
                        break;
                    } else {
                        retval = true;
                    }
                    start_index += "db:".length();
                    int end_index = start_index;
                    while (end_index < tmpstr.length() && "+|".indexOf(tmpstr.charAt(end_index)) == -1) {
                        end_index++;
                    }
                    while (Character.isWhitespace(tmpstr.charAt(end_index - 1))) {
                        end_index--;
                    }
                    retDBattribs.add(tmpstr.substring(start_index, end_index));
                }
                break;

            case 'v':
                // db:var
                // If index is not null then this is an indexed
                // attribute.
                String valToRet = tmpstr.substring("db:var:".length());
                int x = valToRet.indexOf("[");
                if (x > -1) {
                    valToRet = valToRet.substring(0, x);
                }
                retDBattribs.add(valToRet);
                retval = true;
                break;
            default:
                // A non-DB value just a regular display value
            }
        }

        return (retval);

    }

    /**
     * Collects every db: reference in the text and attribute values of the subtree, in document
     * order. Duplicates are kept.
     */
    private static void addChildren(Node enode, ArrayList retDBattribs) {
        if (enode.getNodeType() == Node.TEXT_NODE) {
            String tmpstr = enode.getNodeValue();
            if (tmpstr.startsWith("db:")) {
                processDBexpr(tmpstr, retDBattribs);
            }
        } else if (enode instanceof Element) {

            // Also add the attributes themselves.
            if (enode.hasAttributes()) {
                NamedNodeMap attrs = enode.getAttributes();
                int att_cnt = attrs.getLength();
                for (int ac = 0; ac < att_cnt; ++ac) {
                    Attr attr = (Attr) attrs.item(ac);
                    String tmpstr = attr.getValue();
                    if (tmpstr != null && tmpstr.startsWith("db:")) {
                        processDBexpr(tmpstr, retDBattribs);
                    }
                }
            }
            if (enode.hasChildNodes()) {
                NodeList subs = enode.getChildNodes();
                int node_cnt = subs.getLength();
                for (int sl = 0; sl < node_cnt; ++sl) {
                    Node snode = subs.item(sl);
                    addChildren(snode, retDBattribs);
                }
            }
        }
    }

    /**
     * Values not starting with "db:" are taken as field names as they stand. Returns true only
     * when processDBexpr added a name.
     */
    private static boolean getNodeContent(Node node, ArrayList conv_fields) {
        String value = null;
        boolean is_db = false;

        if (node instanceof Attr) {
            value = node.getNodeValue();
        } else if (node instanceof Element) {
            value = getElementContent(node);
        }

        if (value != null && value.startsWith("db:")) {
            is_db = processDBexpr(value, conv_fields);
        } else if ((value != null) && (value.length() > 0)) {
            conv_fields.add(value);
        }
        return (is_db);
    }

    /**
     * Returns the value of the first text child of the node, or null if it has
     * none.
     */
    protected static String getElementContent(Node node) {
        // Only nodes of type TEXT_NODE count; CDATA sections, comments and elements are skipped. A
        // whitespace-only text node before the first child element also counts when the parser
        // keeps it.
        Node curNode;
        for (curNode = node.getFirstChild(); (curNode != null && curNode.getNodeType() != Node.TEXT_NODE); curNode = curNode
                .getNextSibling())
            ;
        if (curNode != null) {
            return (curNode.getNodeValue());
        }
        return (null);
    }

    /**
     * Evaluates one alternative of a db:expr: instruction. Spaces and '+' are skipped, quoted text
     * is copied, and each db: field appends the first value returned by dbEntry. Worked: "'cn=' +
     * db:uid" with uid values ["u1"] gives "cn=u1".
     */
    private static String parseSubExpr(String dbfield, DbTranslatable dbEntry) throws DbTransException {
        int char_at = 0;
        String[] tmp;
        String fieldName;
        String dbvals[] = null;
        int end_index = 0;

        dbvals = new String[1];
        dbvals[0] = "";
        while ((char_at < dbfield.length()) && (char_at >= 0)) {
            char curchar = dbfield.charAt(char_at);
            switch (curchar) {
            case (' '):
                char_at++;
                break;

            // Literal string
            case ('\''):
                // Every literal needs its closing quote. The literal may contain '+' and spaces
                // because it is copied up to that quote.
                int endstr = dbfield.indexOf('\'', char_at + 1);
                dbvals[0] += dbfield.substring(char_at + 1, endstr);
                char_at = endstr + 1;
                break;

            case ('+'):
                char_at++;
                break;

            case ('d'):
                // The field name ends at the next '+', with the white space before it trimmed.
                // Without a '+' it runs to the end of the string.
                end_index = dbfield.indexOf('+', char_at);
                if (end_index != -1) {
                    while (Character.isWhitespace(dbfield.charAt(end_index - 1))) {
                        end_index--;
                    }
                }
                if (end_index == -1) {
                    // The last field runs to the end, less the white space before a following "||".
                    fieldName = dbfield.substring(dbfield.indexOf("db:", char_at) + "db:".length()).trim();
                } else {
                    fieldName = dbfield.substring(dbfield.indexOf("db:", char_at) + "db:".length(), end_index);
                }
                // A field with no following '+' sets char_at to -1, which ends the loop through
                // its char_at >= 0 test.
                char_at = end_index;
                try {
                    tmp = dbEntry.getDbValue(fieldName);
                } catch (Exception ex) {
                    throw (new DbTransException(7,
                            ("dbReadinst db: " + ex.getMessage())));
                }
                if (tmp != null) {
                    dbvals[0] += tmp[0];
                } else {
                    // A null value for a field followed by '+' contributes nothing. Only a null
                    // value for the last field makes the whole alternative null.
                    if (end_index == -1) {
                        return (null);
                    }
                }

                break;

            // Any other character outside a literal, such as a tab or a line break, is skipped.
            default:
                char_at++;
                break;
            }
        }
        if (dbvals != null) {
            return (dbvals[0]);
        } else {
            return null;
        }
    }

    /**
     * Returns the values for one db: instruction, or null when dbEntry has none. Only db:var: and
     * plain fields return every value; db:param:, db:count: and db:expr: return a single one.
     */
    private static String[] parseDbExpr(String dbfield, DbTranslatable dbEntry, int counter) throws DbTransException {

        String[] dbvals = null;
        String[] tmp = null;
        String fieldName = null;
        int end_index = 0;
        // db:param
        // db:count
        // db:var
        // db:expr
        // db:[attr]

        if (dbfield.startsWith("db:param:")) {
            fieldName = dbfield.substring("db:param:".length());
            dbvals = new String[1];
            try {
                tmp = dbEntry.getDbValue(fieldName);
                if (tmp != null) {
                    dbvals[0] = tmp[0];
                } else {
                    dbvals = null;
                }
            } catch (Exception ex) {
                throw (new DbTransException(7,
                        ("dbReadinst db:param:" + ex.getMessage())));
            }
        } else if (dbfield.startsWith("db:count:")) {
            dbvals = new String[1];
            // counter is zero-based, so the emitted number starts at 1.
            dbvals[0] = Integer.toString(counter + 1);
        } else if (dbfield.startsWith("db:var:")) {
            fieldName = dbfield.substring("db:var:".length());
            int x = fieldName.indexOf("[");
            int y = fieldName.indexOf("]");
            int index = 0;

            // When only one bracket is missing, the substring below fails and is reported as the
            // same invalid-definition error.
            if (x < 0 && y < 0) {
                throw (new DbTransException(7, "dbReadinst - invalid variable definition"));
            }
            try {
                // The index is only checked here. The full value list is returned, and callers
                // pick the indexed piece with getVarExprIndex and getVarExprVal.
                index = Integer.parseInt(fieldName.substring(x + 1, y));

            } catch (Exception e) {
                throw (new DbTransException(7,
                        ("dbReadinst - invalid variable definition"
                                + e.getMessage())));
            }
            fieldName = fieldName.substring(0, x);
            dbvals = dbEntry.getDbValue(fieldName);

        } else if (dbfield.startsWith("db:expr:")) {
            int nbDbFound = 0;
            int nbDbNull = 0;
            String subExpr = null;
            String res = null;
            int curChar = 0;
            boolean allOrProcessed = false;
            fieldName = dbfield.substring("db:expr:".length());
            dbvals = new String[1];
            // alternatives are separated by "||"; the first non-null one wins
            while ((curChar < dbfield.length()) && (curChar >= 0) && (allOrProcessed == false)) {
                // Alternatives are separated by "||" and tried in order. Worked: "db:expr:db:mail
                // || 'none'" gives the first value of mail, or "none" when mail has no value.
                nbDbFound++;
                end_index = fieldName.indexOf("||", curChar);
                if (end_index == -1) {
                    allOrProcessed = true;
                    fieldName = fieldName.substring(curChar);
                    res = parseSubExpr(fieldName, dbEntry);
                    if (res != null) {
                        dbvals[0] = res;
                    } else {
                        dbvals = null;
                    }
                } else {
                    subExpr = fieldName.substring(curChar, end_index);
                    try {
                        res = parseSubExpr(subExpr, dbEntry);
                    } catch (DbTransException ex) {
                        throw (new DbTransException(7,
                                ("dbReadinst db:param:"
                                        + ex.getMessage())));
                    }
                    curChar = end_index + 2;
                    if (res == null) {
                        nbDbNull++;
                    } else {
                        allOrProcessed = true;
                        dbvals[0] = res;
                    }
                }

            }

            if (nbDbNull == nbDbFound) {
                dbvals = null;
            }

        } else { // regular field.
            // In the plain form, the text after the last colon names the field, so "db:cn" reads
            // the field cn.
            fieldName = dbfield.substring(dbfield.lastIndexOf(':') + 1);
            try {
                dbvals = dbEntry.getDbValue(fieldName);
            } catch (Exception ex) {
                throw (new DbTransException(7,
                        ("dbReadinst db: " + ex.getMessage())));
            }
        }
        return (dbvals);
    }

    /**
     * Walks the template nodes starting at pres_node and its siblings, and
     * appends the elements filled with values from dbEntry to doc_frag.
     * Returns true if any element was attached.
     */
    private boolean processXlateTree(Node pres_node, DbTranslatable dbEntry, boolean taking_children,
            DocumentFragment doc_frag, Document doc, String db_type) throws DbTransException {

        // Only elements are appended to a hanger here, never bare text, so every fragment built by
        // this method holds element children only. Child elements go into their own fragment and
        // are attached only when something inside produced output, so template branches without
        // data leave nothing behind.
        Node current_hanger = doc_frag;
        boolean ret_val = false;
        boolean no_data = true;
        NamedNodeMap attrs; // list of attributes for current node
        String precNodeName = null;
        String curNodeName = null;
        // Numbers consecutive same-named siblings for db:count: attributes. It is local to one
        // sibling level, since each recursive call starts again at 0.
        int count = 0;

        while (pres_node != null) {
            no_data = true;
            attrs = null;
            if (pres_node.hasAttributes()) {
                attrs = pres_node.getAttributes();
            }

            if (pres_node instanceof Element) {
                // Becomes true once this element got a value, and is passed down to the children.
                // Below such an element, literal template text and literal attribute values are
                // copied as they stand instead of being dropped.
                boolean now_taking_children = taking_children;
                Element e = null;
                boolean this_node_attached = false;
                String[] dbvals = null;
                String dbfield = getElementContent(pres_node);
                curNodeName = pres_node.getNodeName();

                // dbfield is null when this elt node does not contain
                // a Text value

                if (dbfield != null) {
                    // Check to see if it needs to be processed from the dbEntry.
                    // If not, then only proceed if you're under an already
                    // processed
                    // node
                    if (dbfield.startsWith("db:")) {
                        dbvals = parseDbExpr(dbfield, dbEntry, count);
                    }
                    // If none of the above conditions were met then
                    // just take this value.
                    else if (now_taking_children) {
                        dbvals = new String[1];
                        dbvals[0] = dbfield;
                    }

                    if (dbvals != null) {
                        // One element is created per value, so a field with two values yields two
                        // sibling elements of this name. e ends as the last of them, and only that
                        // one later receives the collected attributes and the child fragment.
                        for (int vals = 0; vals < dbvals.length; vals++) {
                            // Create a node out of it so that it can be attached
                            // under current_hanger.
                            String dbfieldName = getDBFieldName(dbfield);
                            e = doc.createElement(pres_node.getNodeName());
                            current_hanger.appendChild(e);
                            // If var: expr then go ahead and parse the indexes

                            if (dbfield.startsWith("db:var:")) {
                                if (attrs != null) {
                                    int att_cnt = attrs.getLength();
                                    for (int ac = 0; ac < att_cnt; ++ac) {
                                        Attr attr = (Attr) attrs.item(ac);
                                        String attr_field = attr.getValue();
                                        if (attr_field != null) {
                                            String attrfieldName = getDBFieldName(attr_field);
                                            // the element and the attribute have the same dbfieldName
                                            // and the dbval came from the right index
                                            if (dbfieldName.equalsIgnoreCase(attrfieldName)) {

                                                String dbval = dbvals[vals];

                                                // The attribute takes its index from its own
                                                // expression. Worked: with the value "a|b|c", an
                                                // element db:var:f[0] gets "a" and an attribute
                                                // db:var:f[2] on the same field gets "c". An
                                                // attribute without an index is left to the
                                                // attribute loop below.
                                                int index = getVarExprIndex(attr_field);

                                                if (dbval != null && dbval.length() > 0 && index > -1) {
                                                    dbval = getVarExprVal(dbval, index);
                                                    if (dbval != null) {
                                                        Attr new_attr = doc.createAttribute(attr.getName());
                                                        new_attr.setValue(dbval);
                                                        e.setAttributeNode(new_attr);
                                                    }

                                                } // if dbval != null

                                            } // dbFieldName == attrfieldName
                                        } // if attr value is not null
                                    } // loop over node's attributes
                                } // if node has attributes
                            } // if node starts with db:var

                            // this is a little bit tricky. The nodes values
                            // passed via this instruction actually are strings
                            // that contain the xml formatted text. Thereby we
                            // have
                            // to insert the node into the current document
                            // from the string.
                            if (dbfield.startsWith("db:xml:")) {

                                // The value must be XML text. A parse failure becomes
                                // DbTransException code 4 naming both the field and the value.
                                try {
                                    _domBuilder.insertNodeFromString(doc, e, dbvals[vals]);
                                } catch (XMLProcessingException xpe) {
                                    throw (new DbTransException(4,
                                            ("field = " + dbfield + ", value = " + dbvals[vals])));
                                }
                            }
                            // Else just add it as text.
                            else {
                                if (dbvals[vals] != null) {
                                    String dbval = dbvals[vals];

                                    // element that has db:var and
                                    // value that is not null, take a specific
                                    // index value
                                    if (dbfield.startsWith("db:var:")) {

                                        int index = getVarExprIndex(dbfield);

                                        dbval = getVarExprVal(dbval, index);
                                    }

                                    Text cdata = doc.createTextNode(dbval);
                                    e.appendChild(cdata); // append text to current
                                    // node
                                }
                            }

                            // The element counts as attached even when the value at this
                            // position is null; it then stays empty.
                            this_node_attached = true;
                            now_taking_children = true;
                        }
                        no_data = false;
                    }
                    // a node that has db: (db:[table].[field_name]) and
                    // value is null
                    else {
                        no_data = true;

                    }
                }

                boolean child_found = false;
                DocumentFragment new_doc_frag = null;
                // Children are processed before this element's attributes because child_found
                // decides below whether literal attribute values are kept and whether the element
                // is created at all.
                if (pres_node.hasChildNodes()) {
                    new_doc_frag = doc.createDocumentFragment();
                    // We have a child, keep processing
                    child_found = processXlateTree(pres_node.getFirstChild(), dbEntry,
                            now_taking_children, new_doc_frag, doc, db_type);
                }

                ArrayList attr_list = new ArrayList(8);
                boolean attr_found = false;
                boolean countexpr = false;

                // Now do the attributes.
                if (attrs != null) {
                    int att_cnt = attrs.getLength();
                    for (int ac = 0; ac < att_cnt; ++ac) {
                        Attr attr = (Attr) attrs.item(ac);
                        dbvals = null;
                        // Get the value of this attribute and see if we just
                        // need
                        // to take the value or if we need to read the value from
                        // the dbEntry.
                        dbfield = attr.getValue();

                        if (dbfield != null) {

                            // var(xindex) attributes are skipped here since
                            // they are handled with the element's text value.
                            if (dbfield.startsWith("db:var:")) {
                                // db:var: attributes are set together with the element's text
                                // value above, where their index is applied.
                                continue;
                            } else if (dbfield.startsWith("db:count:")) {
                                countexpr = true;
                            } else {
                                countexpr = false;
                            }
                            // db:count: numbers the consecutive sibling
                            // elements that have the same name.
                            if (countexpr == true && no_data == false) {
                                // count moves only for elements that got a value of their own, and
                                // before parseDbExpr below. Because parseDbExpr adds one, three
                                // sibling entry elements with data read 1, 2 and 3. A change of
                                // element name restarts the numbering.
                                if (!curNodeName.equals(precNodeName)) {
                                    count = 0;
                                } else {
                                    count++;
                                }
                                precNodeName = curNodeName;
                            }

                            // If DB Value exists then process the expr and
                            // replace the value with the dbValue
                            if (dbfield.startsWith("db:")) {
                                dbvals = parseDbExpr(dbfield, dbEntry, count);

                                int index = -1;

                                // handles translation if array index specified
                                // uses expression.
                                if (dbfield.startsWith("db:var:")) {

                                    // get index from dbfield expression
                                    index = getVarExprIndex(dbfield);

                                    String varExprVals[] = dbvals[0].split("\\|");

                                    if (index >= varExprVals.length) {
                                        dbvals[0] = null;
                                    } else {
                                        dbvals[0] = varExprVals[index];
                                    }

                                }
                                // A db:count: attribute alone does not set attr_found, so it never
                                // causes the element to be created. It is kept only when the
                                // element exists for another reason.
                                if (dbvals != null) {
                                    if (countexpr == false) {
                                        attr_found = true;
                                    }
                                }
                            }

                            // If we didn't find a DB Value we may still
                            // create the attribute if:
                            // 1) this node is under an already processed
                            // node or
                            // 2) this node has children
                            // which will take priority and will
                            // create the node anyway.
                            else if (now_taking_children || child_found) {
                                dbvals = new String[1];
                                dbvals[0] = dbfield;
                            }

                        } // If Value exists for a particular node.

                        // The attribute is only created when a value was
                        // found; the child nodes are processed either way.
                        if (dbvals != null) {
                            Attr new_attr = doc.createAttribute(attr.getName());
                            new_attr.setValue(dbvals[0]);
                            attr_list.add(new_attr);
                        }
                    } // End iterating through attributes
                }

                // If the node has children or attributes that directly map to
                // the dbfields, the node itself has to be created
                if (child_found == true || attr_found == true) {
                    // Elements without a value of their own are created only here, once a child or
                    // a db attribute produced output. this_node_attached prevents a second element
                    // when the text value already created one.
                    if (this_node_attached == false) {
                        e = doc.createElement(pres_node.getNodeName());
                        current_hanger.appendChild(e);
                        this_node_attached = true;
                    }
                }
                if (this_node_attached == true) {
                    if (attr_list.size() > 0) {
                        for (int i = 0; i < attr_list.size(); ++i) {
                            e.setAttributeNode((Attr) attr_list.get(i));
                        }
                    }
                }
                if (child_found == true) {
                    // Appending a fragment moves its children under e and leaves the fragment
                    // empty.
                    e.appendChild(new_doc_frag);
                }

                // If we attached a children here (or someone down the tree
                // did it for us then something exists)
                if (this_node_attached == true) {
                    ret_val = true;
                }

            } // end of if isElement(pres_node)

            // Siblings are walked in this loop and children by recursion, so the recursion depth
            // follows the nesting depth of the template, not its width.
            pres_node = pres_node.getNextSibling();

        } // end of while pres_node != null

        // True if any element at this sibling level was attached. The caller uses this to decide
        // whether to create its own element.
        return (ret_val);
    }

    /**
     * The XML type must match the root element name exactly, including case.
     */
    protected Document getXlateTreeForXMLType(String xmlType) throws DbTransException {
        // Get the document from translation table whose root element
        // has the given XML type.
        int xlateIndex = _xlate_entry_types.indexOf(xmlType);

        if (xlateIndex == -1) {
            throw (new DbTransException(7,
                    ("getXlateTreeForXMLType: can't find xlate template for " + xmlType)));
        }

        Document xlateDoc = _dom_tables[xlateIndex];

        if (xlateDoc == null) {
            throw (new DbTransException(7,
                    ("getXlateTreeForXMLType: null xlate template for " + xmlType)));
        }
        return xlateDoc;
    }

    /**
     * Returns the field names referenced by a node's own value. Under DOM an Element's node value
     * is null, so only attribute and text nodes yield names; any other value gives null.
     */
    private static ArrayList getAttribContent(Node node) {
        ArrayList values = new ArrayList();
        String value = null;
        char ch = ' ';

        if (node == null) {
            return null;
        }
        value = node.getNodeValue();

        if (value != null && value.startsWith("db:xml:")) {
            values.add(value.substring("db:xml:".length()));
            return values;
        }

        else if (value != null && value.startsWith("db:var:")) {
            value = value.substring("db:var:".length());
            // check for index

            int x = value.indexOf("[");

            if (x > -1) {
                value = value.substring(0, x);
            }
            values.add(value);

            return values;
        } // multiple entries here, find all fields and + or | to get arrayList of
        // non-null
        else if (value != null && value.startsWith("db:expr:")) {
            // Scanning starts after "db:expr:" so the prefix itself is not taken as a field. A
            // name ends before '+' or '|', without the spaces before it. Worked:
            // "db:expr:db:givenname + ' ' + db:sn" yields "givenname" and "sn".
            int i = "db:expr:".length();
            int j = 0;

            i = value.indexOf("db:", i);

            while (i != -1 && i < value.length()) {

                j = i + "db:".length();
                ch = value.charAt(j);

                while (ch != '+' && ch != '|' && j < value.length()) {
                    ch = value.charAt(j);
                    j++;
                }
                if (j < value.length()) {
                    j = j - 1; // char read after j incremented, must back up one
                }
                values.add(value.substring(i + "db:".length(), j).trim());

                i = value.indexOf("db:", j);
            }

            return values;
        }

        else if (value != null && value.startsWith("db:")) {
            values.add(value.substring("db:".length()));
            return values;
        }

        else { // no db values here
            return null;
        }

    } // end getAttribContent

    /**
     *
     * Get the list of columns that should be returned
     *
     * The "All" entry contains all of the attributes (w/o duplicates) used in
     * the configuration files.
     *
     * Other elements in the return_attributes are pairs where the key is the
     * type name and the value is the array of strings representing the
     * attributes that are related to this type.
     *
     * @return a hashtable containing the db attribute info.
     *
     */
    private static Hashtable loadRetAttribs(ArrayList entryTypes, Document[] xlateDocs) {
        // The constructor passes the root element names, so the keys of this table are XML types.
        // Each key is matched to its document through getXlateDoc on the root node name.
        if (entryTypes == null || xlateDocs == null) {
            return null;
        }
        Hashtable retAttribs = new Hashtable();

        ArrayList vAttrs = null;

        // construct hashtable containing key: entry type, value: String []
        // containing set of attributes used in particular xlate

        for (int i = 0; i < entryTypes.size(); i++) {
            Document doc = getXlateDoc(xlateDocs, (String) entryTypes.get(i));

            if (doc == null) {
                return null;
            }
            vAttrs = getNodeAttributes(doc, vAttrs);
            String[] sAttrs = (String[]) vAttrs.toArray(new String[0]);
            // Reset so that each type's list holds only its own fields. The "All" pass below
            // instead keeps one list across all documents.
            vAttrs = null;
            retAttribs.put(entryTypes.get(i), sAttrs);
        } // for all entry types

        // Now update list of attributes in the type-independent "All" entry
        // of the hashtable. It holds all attributes used in all of the
        // xlate documents.
        vAttrs = null;
        for (int j = 0; j < xlateDocs.length; j++) {
            vAttrs = getNodeAttributes(xlateDocs[j], vAttrs);
        }
        String[] sAllRetAttribs = (String[]) vAttrs.toArray(new String[0]);
        // Written last, so it replaces the entry of any document whose root element is itself
        // named All.
        retAttribs.put("All", sAllRetAttribs);
        return retAttribs;
    }

    private static boolean containsCaseInsensitive(ArrayList v, String value) {
        if (v == null || value == null) {
            return false;
        }
        for (int j = 0; j < v.size(); j++) {
            if (value.equalsIgnoreCase((String) v.get(j))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when a bracket is missing or the text between the brackets is not a number.
     * Worked: "db:var:mail[2]" gives 2.
     */
    private static int getVarExprIndex(String field) {

        int x = field.indexOf("[");
        int y = field.indexOf("]");
        int index = -1;
    
        if (x > -1 && y > -1) {  // Has an index in the db:var field

            try {
                // parse to number
                index = Integer.parseInt(field.substring(x + 1, y));

            } catch (Exception e) {
                Logging.error(2, "Error in var parsing -- " + e.getMessage());
                index = -1;
            }
        }
        return index;
        
    } // get exprIndex

    /**
     * Collects field names from presNode, its attributes, its descendants and its following
     * siblings into attribs. Names are lower-cased and added once, ignoring case. Returns null
     * only when presNode is null at the start.
     */
    private static ArrayList getNodeAttributes(Node presNode, ArrayList attribs) {
        if (presNode == null) {
            return null;
        }
        if (attribs == null) {
            attribs = new ArrayList();
        }
        ArrayList values = null;
        String value = null;

        while (presNode != null) {
            values = getAttribContent(presNode);
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    value = (String) values.get(i);
                    if (!containsCaseInsensitive(attribs, value)) {
                        attribs.add(value.toLowerCase());
                    }
                }
            }
            NamedNodeMap list = presNode.getAttributes();
            if (list != null) {
                for (int j = 0; j < list.getLength(); j++) {
                    attribs = getNodeAttributes(list.item(j), attribs);
                }
            }
            if (presNode.hasChildNodes()) {
                attribs = getNodeAttributes(presNode.getFirstChild(), attribs);
            }
            presNode = presNode.getNextSibling();
        }
        return attribs;
    }

    /**
     * The method to get the value for the indexed fields. The method is called
     * when the db field reference is like "db:var:db_field_name[index]".
     */
    private static String getVarExprVal(String dbval, int index) {

        // return null if trying to get the wrong index.
        String varExprVals[] = dbval.split("\\|");
        // split takes a regular expression, hence the escaped '|'. It drops trailing empty
        // strings: "a|b|" gives two pieces, so index 2 returns null.
        if (index >= varExprVals.length) {
            return null;
        }
        return varExprVals[index];
    }

    /**
     * Get only the name of the field in the dbfield.
     */
    private static String getDBFieldName(String dbfield) {

        // "db:var:" is tested first because it also starts with "db:". Worked: "db:var:mail[1]"
        // and "db:mail" both give "mail".
        String resultString = dbfield;
        if (dbfield.startsWith("db:var:")) {
            resultString = dbfield.substring("db:var:".length());
            int bracIndex = resultString.indexOf("[");
            // there is bracket index here, so we get just the name
            if (bracIndex > -1) {
                resultString = resultString.substring(0, bracIndex);
            }

        } else if (dbfield.startsWith("db:")) {
            resultString = dbfield.substring("db:".length());
        } else if (dbfield.startsWith("db:count:")) {
            resultString = dbfield.substring("db:count:".length());
        } else if (dbfield.startsWith("db:param:")) {
            resultString = dbfield.substring("db:param:".length());
        }

        return resultString;
    }

    /**
     * The method to get the document from Document array which have same name
     * in the root node as the entryType.
     */
    private static Document getXlateDoc(Document[] docs, String entryType) {

        // Returns the first document whose root name matches exactly, including case, or null if
        // none does.
        for (int i = 0; i < docs.length; i++) {

            Element root = docs[i].getDocumentElement();
            if (root.getNodeName().equals(entryType)) {
                return docs[i];
            }
        }
        return null;
    }

}
