// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the status
// codes the availability check answers with, and the connection-failure result.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Play services returns null unless a message was passed in; this stub makes its text from the
     * status code.
     */
    public String getErrorMessage() {
        switch (statusCode) {
            case SUCCESS: return null;
            case SERVICE_MISSING: return "Google Play services is missing";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "Google Play services needs an update";
            case SERVICE_DISABLED: return "Google Play services is disabled";
            default: return "Unknown status code " + statusCode;
        }
    }
}
