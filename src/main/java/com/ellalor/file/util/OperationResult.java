package com.ellalor.file.util;

/**
 * Outcome of a file operation: whether it worked, and the text shown to the user (or the text read
 * from a file).
 */
public class OperationResult {
    private final boolean success;
    private final String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
