// Stand-in for Firebase Auth, written for this project: the signed-in user and its providers.
package com.google.firebase.auth

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val isEmailVerified: Boolean,
    val tenantId: String?,
    val providerData: List<UserInfo>
)

interface UserInfo {
    val providerId: String
    val email: String?
}
