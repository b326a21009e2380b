package com.meltatra.xslui.dbtrans;

import java.io.File;
import java.util.Hashtable;

/**
 * <CODE>DbTranslationTable</CODE> is a singleton class
 * used to avoid access to a same dictionary multiple 
 * times. It stores Database translation objects into 
 * a hashtable  and allows other classes to ask for
 * dictionary instances.
 * <p> DbTranslation automatically checks for presence
 * in the hashtable, thus different callers using same
 * dictionary can re-use same instance.
 * <p> The first time an instance is created, it populates
 * its internal hash table in order to improve translation
 * speed.
 */
public class DbTranslationTable
{

    // privates constructors
    private DbTranslationTable ()
    {
        // The table is built only once, when the single instance below is created.
        _dbTransTable = new Hashtable(3);
    }

    // There is only one instance for this class
    // Programmatically enforced
    // Simulates 'static'
    private static DbTranslationTable _instance = new DbTranslationTable();

    /**
     * Call this method to access DbTranslationTable instance
     */
    public static DbTranslationTable getInstance()
    {
        // The instance is created eagerly when the class loads, so every caller shares the same
        // cache.
        return _instance;
    }

    /**
     * Call this method to access a Database Translation object.
     * @param configPath the path of a xls file containing a dictionary
     * @return an instance of type <CODE>DbTranslation</CODE>
     * @exception Exception if an error occurs during dictionary 
     * creation or population.
     */
    public DbTranslation getDbTransObj(File configPath)
        throws Exception
    {
        // The canonical path is the key, so "conf/../dict.xls" and "dict.xls" naming the same file
        // share one DbTranslation.
        String configPathStr = configPath.getCanonicalPath();
        DbTranslation dbTransObj = 
            (DbTranslation) _dbTransTable.get(configPathStr);
        if (dbTransObj == null) {
            dbTransObj = new DbTranslation(configPath);
            // Only a successfully built object is cached; if the constructor throws, nothing is
            // stored and the next call tries again.
            _dbTransTable.put(configPathStr, dbTransObj);
        }
        return dbTransObj;
    }

    private static Hashtable _dbTransTable;

}
