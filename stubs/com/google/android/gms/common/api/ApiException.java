// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: a failed
// Google Sign-In, with its status code (12501 = cancelled, 4 = sign-in required).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Takes a bare code, while the real one is built from a Status.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
