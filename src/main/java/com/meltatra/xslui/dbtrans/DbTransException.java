package com.meltatra.xslui.dbtrans;

/**
 * Thrown by DbTranslation, with a code telling what failed.
 */
public class DbTransException extends Exception {
    private int _errorCode;

    /**
     * @param errorCode the code of the failure
     * @param message the description of the failure
     */
    public DbTransException(int errorCode, String message) {
        super(message);
        _errorCode = errorCode;
    }

    /**
     * @return the code of the failure
     */
    public int getErrorCode() {
        return _errorCode;
    }
}
