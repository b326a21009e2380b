package com.meltatra.xslui.dbtrans;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names of the xlate files: "xlate-*.xml".
 */
public class XlateFilenameFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return name.startsWith("xlate-") && name.endsWith(".xml");
    }
}
