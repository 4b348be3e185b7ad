// Stand-in for Firebase Auth, written for this project: Firebase Auth is not served by any
// registry here, so this keeps only what the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Calls the listener at once with the current state, then on every sign-in and sign-out, on the
     * thread that made the change.
     */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /**
     * Signs in as the user the Google ID token names. The task is already complete when returned:
     * it fails with IllegalArgumentException for a token that is not a JWT or has no sub claim.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            userFromIdToken(credential.idToken)
        } catch (e: Exception) {
            return Tasks.forException(e as? IllegalArgumentException ?: IllegalArgumentException(e.message, e))
        }
        currentUser = user
        notifyListeners()
        return Tasks.forResult(object : AuthResult {
            override val user: FirebaseUser? = user
        })
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() {
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val shared = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared

        // The payload is the middle, base64url-encoded JSON part of header.payload.signature; the
        // signature is not checked here.
        private fun userFromIdToken(idToken: String?): FirebaseUser {
            val parts = requireNotNull(idToken) { "Missing Google ID token" }.split('.')
            require(parts.size == 3) { "Google ID token is not a JWT" }
            val payload = Base64.getUrlDecoder().decode(parts[1]) // padding is optional
            val claims = JSONObject(String(payload, Charsets.UTF_8))
            val uid = claims.stringOrNull("sub")
            require(!uid.isNullOrEmpty()) { "Google ID token has no sub claim" }
            val email = claims.stringOrNull("email")
            return FirebaseUser(
                uid = uid,
                email = email,
                displayName = claims.stringOrNull("name"),
                // optBoolean also accepts the string "true", which some issuers send
                isEmailVerified = claims.optBoolean("email_verified", false),
                tenantId = null,
                providerData = listOf(object : UserInfo {
                    override val providerId: String = GoogleAuthProvider.PROVIDER_ID
                    override val email: String? = email
                })
            )
        }

        // isNull is true for a missing key as well as an explicit JSON null.
        private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)
    }
}
