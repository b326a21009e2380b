/*
 * Searches every entry under a base DN through an LDAPPool connection and prints each one as XML
 * from a DbTranslation built on a directory of xlate templates. The nested adapter serves an
 * entry's objectClass values as its db types and its attribute values as fields. A failed
 * translation is printed as an XML comment, so the loop goes on to the next entry.
 */
import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.dbtrans.DbTranslatable;
import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.LDAPPool;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;

import java.io.File;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPSearchResults;

/**
 * Searches an LDAP directory through an LDAPPool and prints each entry as XML,
 * translated by the xlate templates of a directory.
 * Usage: Example host port bindDN password baseDN xlateDirectory
 */
public class Example
{
    /** An LDAP entry seen as a database entry. */
    static class LDAPEntryTranslatable implements DbTranslatable
    {
	private LDAPEntry _entry;

	LDAPEntryTranslatable(LDAPEntry entry)
	{
	    _entry = entry;
	}

	public String[] getDbTypes()
	{
	    // The first objectClass value that has an xlate template decides which element is built.
	    return getDbValue("objectClass");
	}

	public String[] getDbValue(String fieldName)
	{
	    LDAPAttribute attr = _entry.getAttribute(fieldName);
	    // A missing attribute gives null, as DbTranslatable requires for a field the entry lacks.
	    return (attr == null) ? null : attr.getStringValueArray();
	}
    }

    public static void main(String[] args) throws Exception
    {
	if (args.length != 6) {
	    System.err.println("Usage: Example host port bindDN password baseDN xlateDirectory");
	    System.exit(1);
	}
	LDAPPool pool = new LDAPPool(1, 2, 10, args[0], Integer.parseInt(args[1]), args[2], args[3], 3);
	DbTranslation translation = new DbTranslation(new File(args[5]));
	LDAPConnection con = pool.getConnection();
	try {
	    LDAPSearchResults results = con.search(args[4], LDAPConnection.SCOPE_SUB,
						   "(objectClass=*)", null, false);
	    while (results.hasMoreElements()) {
		LDAPEntry entry = results.next();
		try {
		    // translate hangs the element under a parent of its own, so dumping that parent's
		    // children prints just the element.
		    XMLDOMBuilder.dumpChildrenOfNode(translation.translate(
			new LDAPEntryTranslatable(entry)).getParentNode(), System.out);
		} catch (DbTransException e) {
		    System.out.println("<!-- " + entry.getDN() + ": " + e.getMessage() + " -->");
		}
	    }
	} finally {
	    pool.close(con);
	    pool.destroy();
	}
    }
}
