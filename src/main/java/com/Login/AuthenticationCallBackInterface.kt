/*
 * Callback run once a fetched sign-in is stored; default does nothing.
 */
package com.Login

interface AuthenticationCallBackInterface {
    fun onAuthenticatedAfterFetch() {}
}
