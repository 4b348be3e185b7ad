// Stand-in for Firebase Auth, written for this project: credentials and sign-in results.
package com.google.firebase.auth

interface AuthResult {
    val user: FirebaseUser?
}

/**
 * Carries the tokens handed to a provider's getCredential; only the ID token is read.
 */
open class AuthCredential internal constructor(
    internal val idToken: String?,
    internal val accessToken: String?
)

object GoogleAuthProvider {
    internal const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(idToken, accessToken)
}
