/*
 * Tags each request so one RequestCallback can tell which call answered.
 */
package com.ellalor.file.network;

public enum RequestType {
    CLEAN_REQUEST, MORE_REQUEST, FORGOT_PASS_CODE
}
