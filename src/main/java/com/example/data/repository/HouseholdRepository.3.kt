package com.example.data.repository

import com.example.data.model.UserProfile
import com.example.i18n.tr
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class HouseholdRepository(
    private val db: FirebaseFirestore
) {
    /**
     * Creates the profile on first call; later calls change only activeHouseholdId and updatedAt,
     * so createdAt, displayName and email keep their first values.
     */
    private suspend fun upsertUserProfile(user: FirebaseUser, householdId: String) {
        val uid = user.uid
        val userDoc = db.collection("users").document(uid)
        val snap = userDoc.get().await()
        if (!snap.exists()) {
            // Blank or missing names fall back to the localized default; name and email are cut to
            // 60 and 160 characters.
            val createPayload = mapOf(
                "userId" to uid,
                "displayName" to (user.displayName?.takeIf { it.isNotBlank() }?.take(60)
                    ?: tr("صاحب المنزل", "Homeowner")),
                "email" to user.email?.take(160),
                "activeHouseholdId" to householdId,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }
            userDoc.set(createPayload).await()
        } else {
            userDoc.update(
                mapOf(
                    "activeHouseholdId" to householdId,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
    }

    fun observeUserProfile(userId: String): Flow<UserProfile?> = flow {
        val uid = requireUserId()
        // This throws to the collector because the catch below covers only the snapshot stream.
        check(uid == userId) { "User mismatch" }

        val path = "users/$uid"
        emitAll(
            db.collection("users").document(uid)
                .snapshots()
                .map { snapshot -> snapshot.toObject(UserProfile::class.java) }
                .catch { error ->
                    onProfileError(error, path, uid)
                }
        )
    }

    /**
     * True only when Auth email matches the protected account and the inbox is verified.
     */
    fun isBootstrappedAdmin(user: FirebaseUser?): Boolean {
        val email = user?.email ?: return false
        return email.equals("admin@household.example", ignoreCase = true) && user.isEmailVerified
    }
}
