package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class HouseholdRepository(
    private val db: FirebaseFirestore
) {

    suspend fun markNeedAsPurchased(
        household: Household,
        need: NeedItem,
        actualPrice: Double,
        purchasedAtMillis: Long,
        memberId: String,
        memberName: String
    ): Result<Unit> {
        val householdId = household.id
        val needPath = "households/$householdId/needs/${need.id}"
        return try {
            // Called inside the try, so anything it throws is returned as a failed Result.
            val currentUid = requireUserId()
            val householdRef = db.collection("households").document(householdId)
            val needRef = householdRef.collection("needs").document(need.id)
            // document() with no argument makes a new auto ID, so every call adds a separate
            // purchase.
            val purchaseRef = householdRef.collection("purchases").document()

            // Out-of-range prices are clamped, e.g. -5.0 becomes 0.0 and 2e8 becomes 1e8.
            val price = actualPrice.coerceIn(0.0, 100_000_000.0)
            // Falls back to the caller so the purchase always lists at least one member.
            val memberUids = household.memberUids.ifEmpty { listOf(currentUid) }

            // Null values (e.g. an empty note) are left out of the stored document
            val purchasePayload = mapOf(
                "householdId" to householdId,
                "createdBy" to currentUid,
                "memberUids" to memberUids,
                "title" to need.title.take(120),
                "price" to price,
                "quantityLabel" to need.quantityLabel.ifBlank { "1" }.take(40),
                "roomId" to need.roomId.take(128),
                "roomName" to need.roomName.take(60),
                "memberId" to memberId.take(128),
                "memberName" to memberName.take(60),
                "category" to need.category.take(32),
                "purchasedAtMillis" to purchasedAtMillis.coerceAtLeast(0L),
                "sourceNeedId" to need.id.take(128),
                "note" to need.note?.take(300)?.takeIf { it.isNotEmpty() },
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }

            // The batch commits both writes or neither, so a need is never marked purchased
            // without its purchase record. update() fails when the need document is missing, and
            // then no purchase is stored either.
            db.batch().apply {
                update(needRef, mapOf("status" to "purchased", "updatedAt" to FieldValue.serverTimestamp()))
                set(purchaseRef, purchasePayload)
            }.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, needPath)
            Result.failure(e)
        }
    }

    suspend fun reopenNeed(householdId: String, needId: String): Result<Unit> {
        val path = "households/$householdId/needs/$needId"
        return try {
            requireUserId()
            // update() fails if the need no longer exists; it never recreates it.
            db.document(path)
                .update(mapOf("status" to "pending", "updatedAt" to FieldValue.serverTimestamp()))
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteNeed(householdId: String, needId: String): Result<Unit> {
        val path = "households/$householdId/needs/$needId"
        return try {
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

    companion object
}
