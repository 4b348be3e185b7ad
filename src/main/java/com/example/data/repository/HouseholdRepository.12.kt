package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.i18n.tr
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class HouseholdRepository(
    private val db: FirebaseFirestore,
) {
    companion object

    suspend fun deleteMember(householdId: String, memberId: String): Result<Unit> {
        val path = "households/$householdId/members/$memberId"
        return try {
            requireUserId()
            db.document(path).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun updateHouseholdSettings(
        householdId: String,
        name: String,
        currency: String,
        monthlyBudget: Double,
    ): Result<Unit> {
        val path = "households/$householdId"
        return try {
            requireUserId()
            // A whitespace-only name trims to empty and is rejected; longer names are cut to 80
            // characters.
            val cleanName = name.trim().take(80)
            if (cleanName.isEmpty()) {
                throw IllegalArgumentException(tr("اسم المنزل مطلوب", "House name required"))
            }
            // update() fails when the household document does not exist. The budget is clamped, so
            // -5 becomes 0.0 and 2e8 becomes 1e8, and a blank currency gets the localized default.
            db.document(path).update(
                mapOf(
                    "name" to cleanName,
                    "currency" to currency.trim().ifBlank { tr("ر.س", "Rs") }.take(12),
                    "monthlyBudget" to monthlyBudget.coerceIn(0.0, 100_000_000.0),
                    "updatedAt" to FieldValue.serverTimestamp(),
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }
}
