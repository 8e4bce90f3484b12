/*
 * Receives each request's outcome as text, along with the RequestType that produced it.
 */
package com.ellalor.file.network;

public interface RequestCallback {
    void onSuccess(RequestType requestType, String response);
    void onError(RequestType requestType, String response);
}
