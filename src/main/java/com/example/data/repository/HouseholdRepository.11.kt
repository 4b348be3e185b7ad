package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.Household
import com.example.i18n.tr
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class HouseholdRepository(private val db: FirebaseFirestore) {

    companion object

    // Creates a new member document when memberId is null or blank, otherwise updates the existing one.
    suspend fun saveMember(
        household: Household,
        memberId: String?,
        name: String,
        roleLabel: String,
        avatarKey: String,
        colorHex: Long,
        monthlyAllowance: Double
    ): Result<Unit> {
        // Starts as the collection path so a failure before any document exists, such as
        // requireUserId throwing, is still reported against a real path.
        var path = "households/${household.id}/members"
        return try {
            val uid = requireUserId()
            // A whitespace-only name trims to empty and is rejected below.
            val cleanName = name.trim().take(60)
            if (cleanName.isEmpty()) {
                throw IllegalArgumentException(tr("اسم فرد العائلة مطلوب", "Family member's name is required"))
            }
            val cleanRole = roleLabel.trim().ifBlank { tr("عضو العائلة", "Family member") }.take(40)
            val safeAllowance = monthlyAllowance.coerceIn(0.0, 100_000_000.0)

            if (memberId.isNullOrBlank()) {
                val ref = db.collection("households").document(household.id).collection("members").document()
                // Point error reports at the newly generated document once its id exists.
                path = ref.path
                ref.set(
                    mapOf(
                        "householdId" to household.id,
                        "createdBy" to uid,
                        "memberUids" to household.memberUids.ifEmpty { listOf(uid) },
                        "name" to cleanName,
                        "roleLabel" to cleanRole,
                        "avatarKey" to avatarKey.take(32),
                        "colorHex" to colorHex,
                        "monthlyAllowance" to safeAllowance,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                path = "households/${household.id}/members/$memberId"
                // Firestore's update fails if the document is missing. It leaves householdId,
                // createdBy, memberUids and createdAt as they were.
                db.document(path).update(
                    mapOf(
                        "name" to cleanName,
                        "roleLabel" to cleanRole,
                        "avatarKey" to avatarKey.take(32),
                        "colorHex" to colorHex,
                        "monthlyAllowance" to safeAllowance,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation must propagate rather than be reported and turned into a
            // failed Result, or the caller's scope would not stop.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

}
