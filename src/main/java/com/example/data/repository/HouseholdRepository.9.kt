package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.Household
import com.example.i18n.tr
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class HouseholdRepository(
    private val db: FirebaseFirestore
) {

    companion object

    /** كتابة خفيفة للمشتريات مع حقول إضافية مثل [quantityLabel] و[note]. */
    suspend fun addPurchase(
        household: Household,
        title: String,
        price: Double,
        quantityLabel: String,
        roomId: String,
        roomName: String,
        memberId: String,
        memberName: String,
        category: String,
        purchasedAtMillis: Long,
        note: String?
    ): Result<Unit> {
        // Starts as the collection path. If validation fails before a document ID exists, that is
        // the path sent to handleFirestoreError.
        var path = "households/${household.id}/purchases"
        return try {
            val uid = requireUserId()
            // Trimmed before truncation, so a whitespace-only title fails the next check. A title
            // of 130 characters keeps its first 120.
            val cleanTitle = title.trim().take(120)
            require(cleanTitle.isNotEmpty()) { tr("اسم المشتريات مطلوب", "Purchasing name required") }
            val docRef = db.collection("households").document(household.id).collection("purchases").document()
            // From here on, errors report the new document's full path.
            path = docRef.path
            // With no listed members, only the caller is written to memberUids, so the document
            // never gets an empty member list.
            val resolvedMemberUids = household.memberUids.takeIf { it.isNotEmpty() } ?: listOf(uid)
            // A blank quantity is stored as "1".
            val coercedQty = quantityLabel.trim().takeIf { it.isNotEmpty() } ?: "1"
            val coercedNote = note?.trim()?.take(300)?.ifBlank { null }
            val payload = buildMap<String, Any?> {
                put("householdId", household.id)
                put("createdBy", uid)
                put("memberUids", resolvedMemberUids)
                put("title", cleanTitle)
                put("price", price.coerceIn(0.0, 1e8))
                put("quantityLabel", coercedQty.take(40))
                put("roomId", roomId.take(128))
                put("roomName", roomName.take(60))
                put("memberId", memberId.take(128))
                put("memberName", memberName.take(60))
                put("category", category.take(32))
                put("purchasedAtMillis", purchasedAtMillis.coerceAtLeast(0L))
                coercedNote?.let { put("note", it) }
                // Both timestamps come from the server clock, not the device.
                put("createdAt", FieldValue.serverTimestamp())
                put("updatedAt", FieldValue.serverTimestamp())
            }.filterValues { it != null }
            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /** تحديث مشتريات موجودة ([purchaseId]). */
    suspend fun updatePurchase(
        householdId: String,
        purchaseId: String,
        title: String,
        price: Double,
        quantityLabel: String,
        roomId: String,
        roomName: String,
        memberId: String,
        memberName: String,
        category: String,
        purchasedAtMillis: Long,
        note: String?
    ): Result<Unit> {
        val path = "households/$householdId/purchases/$purchaseId"
        return try {
            requireUserId()
            val cleanTitle = title.trim().take(120)
            require(cleanTitle.isNotEmpty()) { tr("اسم المشتريات مطلوب", "Purchasing name required") }
            val coercedQty = quantityLabel.trim().takeIf { it.isNotEmpty() } ?: "1"
            val payload = mutableMapOf<String, Any?>(
                "title" to cleanTitle,
                "price" to price.coerceIn(0.0, 1e8),
                "quantityLabel" to coercedQty.take(40),
                "roomId" to roomId.take(128),
                "roomName" to roomName.take(60),
                "memberId" to memberId.take(128),
                "memberName" to memberName.take(60),
                "category" to category.take(32),
                "purchasedAtMillis" to purchasedAtMillis.coerceAtLeast(0L),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // A blank note leaves "note" out of the update, so any stored note is kept rather than
            // cleared.
            note?.trim()?.take(300)?.takeIf { it.isNotEmpty() }?.let { payload["note"] = it }
            db.document(path).update(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

}
