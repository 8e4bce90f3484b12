package com.ellalor.file.controller.onedrive;

import android.content.Context;
import android.util.Log;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * The class for the Default callback
 */
public class DefaultCallback<T> implements ICallback<T> {

    private final Context mContext;

    /**
     * Constant string when success is not implemented
     */
    private static final String SUCCESS_MUST_BE_IMPLEMENTED = "Success must be implemented";

    /**
     * Instantiates a new default callback.
     */
    public DefaultCallback(final Context context) {
        mContext = context;
    }

    /**
     * Handle success. Does nothing by default.
     *
     * @param result the result of the task
     */
    @Override
    public void success(T result) {
    }

    /**
     * Handle a failure case for the request
     *
     * @param error the client exception that occurred
     */
    @Override
    public void failure(ClientException error) {
        // A null error is ignored, so failure(null) logs nothing.
        if (error != null) {
            // The log tag is the simple name of the runtime class, so each subclass logs under its
            // own name.
            Log.e(getClass().getSimpleName(), error.getMessage());
        }
    }
}
