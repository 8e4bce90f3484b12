package com.ellalor.file.models;

/**
 * Outcome of a cloud save in the text editor: success flag, message to show and the cloud id of
 * the saved file. The setters return this so they chain.
 */
public class CloudActionMessageObject {
    private boolean success;
    private String message;
    private String id;

    public CloudActionMessageObject success(boolean success) {
        this.success = success;
        return this;
    }

    public CloudActionMessageObject message(String message) {
        this.message = message;
        return this;
    }

    public CloudActionMessageObject id(String id) {
        this.id = id;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }
}
