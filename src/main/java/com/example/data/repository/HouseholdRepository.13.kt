package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.i18n.tr
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class HouseholdRepository(
    private val db: FirebaseFirestore
) {

    // Validates the code, looks up the invite, adds the user to the household if needed,
    // and sets it as the user's active household.
    suspend fun joinHouseholdByInviteCode(codeInput: String): Result<String> {
        // Trimmed and uppercased first, so " ab12 " and "AB12" find the same invite.
        val cleanCode = codeInput.trim().uppercase()
        val invitePath = "householdInvites/$cleanCode"

        return try {
            val uid = requireUserId()
            // Only 4–16 uppercase letters or digits reach the lookup, so a slash in the input
            // can't point invitePath at another document.
            if (!cleanCode.matches(Regex("^[A-Z0-9]{4,16}\$"))) {
                throw IllegalArgumentException(tr("رمز الدعوة غير صالح", "Invitation code is invalid"))
            }

            val inviteDoc = db.document(invitePath).get().await()
            if (!inviteDoc.exists()) {
                return Result.failure(IllegalArgumentException(tr("لم يتم العثور على منزل بهذا الرمز", "No house found with this code")))
            }
            val targetHouseholdId = inviteDoc.getString("householdId")
                ?: return Result.failure(IllegalStateException(tr("بيانات الدعوة غير مكتملة", "Invitation data is incomplete")))

            val alreadyMember = db.collection("households")
                .whereArrayContains("memberUids", uid)
                .get()
                .await()
                .documents
                .any { it.id == targetHouseholdId }

            // Members skip the write, so a rejoin leaves updatedAt unchanged.
            if (!alreadyMember) {
                db.collection("households").document(targetHouseholdId).update(
                    mapOf(
                        "memberUids" to FieldValue.arrayUnion(uid),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }

            db.collection("users").document(uid).update(
                mapOf(
                    "activeHouseholdId" to targetHouseholdId,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            Result.success(targetHouseholdId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every thrown error, validation included, is logged as a WRITE on the invite path.
            handleFirestoreError(e, OperationType.WRITE, invitePath)
            Result.failure(e)
        }
    }

    companion object
}
