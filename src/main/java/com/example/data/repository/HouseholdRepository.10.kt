package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.Household
import com.example.i18n.tr
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class HouseholdRepository(
    private val db: FirebaseFirestore,
) {
    companion object {
        private const val ROOMS = "rooms"
    }

    suspend fun deletePurchase(householdId: String, purchaseId: String): Result<Unit> {
        val path = "households/$householdId/purchases/$purchaseId"
        return try {
            requireUserId()
            db.document(path).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // delete.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    // ==================== ROOMS ====================

    /**
     * إنشاء (roomId فارغ أو null) أو تعديل غرفة.
     * `name` يُقص إلى 60 حرفاً، والميزانية الشهرية تُحصر بين 0 و 1e8.
     */
    suspend fun saveRoom(
        household: Household,
        roomId: String?,
        name: String,
        iconKey: String,
        colorHex: Long,
        monthlyBudget: Double,
    ): Result<Unit> {
        val hhId = household.id
        // Starts as the collection path and is narrowed once the target document is known, so
        // error reports name the document actually written.
        var path = "households/$hhId/$ROOMS"
        return try {
            val uid = requireUserId()
            val cleanName = name.trim().take(60)
            if (cleanName.isEmpty()) {
                // Thrown inside the try, so a blank name comes back as Result.failure and is also
                // passed to handleFirestoreError.
                throw IllegalArgumentException(tr("\u0627\u0633\u0645 \u0627\u0644\u063a\u0631\u0641\u0629 \u0645\u0637\u0644\u0648\u0628", "Room name required"))
            }
            // For example, -5.0 becomes 0.0 and 2e8 becomes 1e8.
            val safeBudget = monthlyBudget.coerceIn(0.0, 1e8)
            if (roomId.isNullOrBlank()) {
                // إنشاء
                val docRef = db.collection("households").document(hhId)
                    .collection(ROOMS).document()
                path = docRef.path
                docRef.set(
                    mapOf(
                        "householdId" to hhId,
                        "createdBy" to uid,
                        "memberUids" to household.memberUids.ifEmpty { listOf(uid) },
                        "name" to cleanName,
                        "iconKey" to iconKey.take(32),
                        "colorHex" to colorHex,
                        "monthlyBudget" to safeBudget,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    )
                ).await()
            } else {
                // تعديل — يلمس الحقول العلنية فقط (لا createdBy/memberUids/householdId)
                path = "households/$hhId/$ROOMS/$roomId"
                // update fails if the room no longer exists, so editing a deleted room returns a
                // failure rather than recreating it.
                db.document(path).update(
                    mapOf(
                        "name" to cleanName,
                        "iconKey" to iconKey.take(32),
                        "colorHex" to colorHex,
                        "monthlyBudget" to safeBudget,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * حذف غرفة.
     */
    suspend fun deleteRoom(householdId: String, roomId: String): Result<Unit> {
        val path = "households/$householdId/$ROOMS/$roomId"
        return try {
            // Any exception from requireUserId is returned as a failure before the delete is sent.
            requireUserId()
            db.document(path).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

}
