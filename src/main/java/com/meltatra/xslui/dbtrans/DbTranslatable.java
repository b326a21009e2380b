package com.meltatra.xslui.dbtrans;

/**
 * A database entry that DbTranslation can translate to XML.
 */
public interface DbTranslatable {
    /**
     * @return the db types of the entry; the first one that has an xlate
     *         template is used.
     */
    String[] getDbTypes();

    /**
     * @param fieldName the name of a field of the entry
     * @return the values of the field, or null if the entry has none.
     */
    String[] getDbValue(String fieldName) throws DbTransException;
}
