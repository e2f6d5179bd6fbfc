// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play services
// is not on these machines): why a GoogleApiClient could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    /** The client asked for no API, so there is nothing to connect to. */
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
