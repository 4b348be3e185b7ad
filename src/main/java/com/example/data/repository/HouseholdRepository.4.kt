package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.Household
import com.example.i18n.tr
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class HouseholdRepository {
    private val db = FirebaseFirestore.getInstance()

    companion object {
        const val BOOTSTRAP_ADMIN_EMAIL = "bootstrap.admin@mail.example"
    }

    /**
     * The user id is read each time the flow is collected. Snapshot errors go to
     * toPhase24AccessFailure with the path and that id.
     */
    fun observeAllHouseholdsForAdmin(): Flow<List<Household>> = flow {
        val uid = requireUserId()
        val path = "households"
        emitAll(
            db.collection(path)
                .snapshots()
                .map { snapshot -> snapshot.documents.mapNotNull { it.toObject(Household::class.java) } }
                .catch { error -> error.toPhase24AccessFailure(path, uid) }
        )
    }

    suspend fun checkAndEnsureAdmin(user: FirebaseUser): Result<Boolean> {
        val uid = user.uid
        val path = "admins/$uid"
        return try {
            val adminRef = db.collection("admins").document(uid)
            
            // Strict check for bootstrap administrator
            val isBootstrap = isBootstrappedAdmin(user)
            
            if (!isBootstrap) {
                // For non-bootstrap admins, we just check if their doc exists. Do not create.
                val adminSnap = adminRef.get().await()
                // Non-bootstrap users only read their admin document; this method never creates
                // one for them.
                return Result.success(adminSnap.exists())
            }

            // Firestore's update fails on a missing document, so the read picks update or set.
            val adminSnap = adminRef.get().await()
            if (adminSnap.exists()) {
                // Update existing bootstrap admin with latest identity
                val safeEmail = (user.email ?: BOOTSTRAP_ADMIN_EMAIL).take(160)
                val safeDisplayName = user.displayName?.takeIf { it.isNotBlank() }?.take(80)
                    ?: tr("مدير النظام", "System administrator")
                // Update leaves the stored userId and createdAt untouched.
                adminRef.update(
                    mapOf(
                        "email" to safeEmail,
                        "displayName" to safeDisplayName,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // Initialize document for bootstrap administrator if absent
                val safeEmail = (user.email ?: BOOTSTRAP_ADMIN_EMAIL).take(160)
                val safeDisplayName = user.displayName?.takeIf { it.isNotBlank() }?.take(80)
                    ?: tr("مدير النظام", "System administrator")
                adminRef.set(
                    mapOf(
                        "userId" to uid,
                        "email" to safeEmail,
                        "displayName" to safeDisplayName,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(true)
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not turned into a false result by the catch below.
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.GET, path)
            // Any failure, reads and writes alike, reports the user as not admin.
            Result.success(false)
        }
    }
}
