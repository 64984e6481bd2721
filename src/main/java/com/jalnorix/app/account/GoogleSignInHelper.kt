package com.jalnorix.app.account

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Thin wrapper around Credential Manager + Google sign-in to obtain an
 * ID token for the backend.
 */
object GoogleSignInHelper {
    // OAuth 2.0 web client ID the requested ID token is issued for.
    private const val SERVER_CLIENT_ID =
        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
    private const val TAG = "GoogleSignIn"

    /**
     * Returns true if Google Play Services is available on this device.
     */
    fun isGmsAvailable(context: Context): Boolean {
        val api = GoogleApiAvailability.getInstance()
        // Any result other than SUCCESS, including a Play Services version that needs updating,
        // counts as unavailable.
        return api.isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS
    }

    /**
     * Show the account picker. On success returns the Google-issued ID
     * token (JWT). On cancellation / failure returns null.
     */
    suspend fun getIdToken(activity: Activity): String? {
        // The picker needs a live activity. A finishing or destroyed one returns null without
        // showing anything.
        if (activity.isFinishing || activity.isDestroyed) return null
        val credentialManager = CredentialManager.create(activity)
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(SERVER_CLIENT_ID)
            // false → show all Google accounts signed into the device,
            // true → only accounts that have previously linked to this app.
            .setFilterByAuthorizedAccounts(false)
            // Always let the user confirm the account.
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        return try {
            // Logs only the client ID and later the token length, never the token itself.
            Log.d(TAG, "Requesting credential with serverClientId=$SERVER_CLIENT_ID")
            val response = credentialManager.getCredential(activity, request)
            Log.d(TAG, "Got credential type=${response.credential.type}")
            // Throws if the credential data is not a Google ID token, and the generic catch below
            // then returns null.
            val cred = GoogleIdTokenCredential.createFrom(response.credential.data)
            Log.d(TAG, "Got idToken, length=${cred.idToken.length}")
            cred.idToken
        } catch (e: GetCredentialCancellationException) {
            Log.w(TAG, "User cancelled credential picker", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "CredentialManager FAILED: ${e.javaClass.simpleName}: ${e.message}", e)
            null
        }
    }
}
