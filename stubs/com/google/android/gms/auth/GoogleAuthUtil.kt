// Stand-in for Google Play services' sign-in (a service no registry serves as a jar): the members that the Google API
// client's GoogleAccountCredential calls. It hands out an access token for a Google account that is on the device
// and refuses any other account; a token that is cleared is not handed out again.
package com.google.android.gms.auth

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import java.util.UUID

object GoogleAuthUtil {
    private val tokens = HashMap<Pair<String, String>, String>()

    @JvmStatic
    @Synchronized
    fun getToken(context: Context, accountName: String, scope: String): String {
        // Unlike Play services, this never throws UserRecoverableAuthException for consent.
        if (AccountManager.get(context).getAccountsByType("com.google").none { it.name == accountName }) {
            throw GoogleAuthException("BadUsername")
        }
        return tokens.getOrPut(accountName to scope) { UUID.randomUUID().toString() }
    }

    @JvmStatic
    @Synchronized
    fun clearToken(@Suppress("UNUSED_PARAMETER") context: Context, token: String) {
        tokens.values.remove(token)
    }
}

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, val intent: Intent?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(val connectionStatusCode: Int, message: String?, intent: Intent?) :
    UserRecoverableAuthException(message, intent)
