package com.example.data.auth

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.example.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private const val TAG = "GoogleSignIn"

/**
 * Gets a Google ID token from Credential Manager with the given option and signs in to Firebase
 * with it. Throws what Credential Manager throws (a GetCredentialException subclass), a
 * GoogleIdTokenParsingException for a malformed credential, IllegalStateException for a credential
 * that is not a Google ID token, or the Firebase sign-in failure.
 */
internal suspend fun signInWithGoogle(
    context: Context,
    credentialManager: CredentialManager,
    option: CredentialOption
): FirebaseUser? {
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val credential = credentialManager.getCredential(context, request).credential
    check(
        credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    ) { "Unexpected credential type: ${credential.type}" }
    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
    val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
    return Firebase.auth.signInWithCredential(firebaseCredential).await().user
}

/**
 * Signs in with a Google account that already authorized the app, picked without asking when it
 * is the only one. On failure onError gets the reason, typically a GetCredentialException such as
 * NoCredentialException (no authorized account) or GetCredentialProviderConfigurationException.
 */
fun attemptAutoSignIn(
    context: Context,
    credentialManager: CredentialManager,
    scope: CoroutineScope,
    onComplete: () -> Unit,
    onError: (Throwable) -> Unit
) {
    scope.launch {
        // The callbacks run outside the try, so a throwing onComplete is not reported as a
        // sign-in failure.
        val failure = try {
            val option = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setAutoSelectEnabled(true)
                .setServerClientId(context.getString(R.string.google_server_client_id))
                .build()
            signInWithGoogle(context, credentialManager, option)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e
        }
        if (failure == null) onComplete() else onError(failure)
    }
}

/**
 * Signs out of Firebase at once, then clears Credential Manager's state so the next auto sign-in
 * does not pick the same account again without asking.
 */
fun signOutUser(credentialManager: CredentialManager, scope: CoroutineScope) {
    Firebase.auth.signOut()
    scope.launch {
        try {
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Firebase is already signed out; a stale credential state only affects auto-select.
            Log.w(TAG, "Could not clear credential state", e)
        }
    }
}
