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

    suspend fun addNeed(
        household: Household,
        title: String,
        quantityLabel: String,
        estimatedPrice: Double,
        roomId: String,
        roomName: String,
        memberId: String,
        memberName: String,
        category: String,
        priority: String,
        note: String?
    ): Result<Unit> {
        // Starts as the collection path and becomes the new document's path once it is created
        var path = "households/${household.id}/needs"
        return try {
            val uid = requireUserId()
            val title = title.trim().take(120)
            if (title.isEmpty()) throw IllegalArgumentException(tr("اسم الاحتياج مطلوب", "Need name required"))
            val quantityLabel = quantityLabel.trim().ifBlank { "1" }.take(40)
            // Prices are clamped, so -5.0 is stored as 0.0 and 20,000,000.0 as 10,000,000.0.
            val price = estimatedPrice.coerceIn(0.0, 10_000_000.0)
            val docRef = db.collection("households").document(household.id).collection("needs").document()
            // Errors after this point report the new document's path rather than the collection's.
            path = docRef.path
            // Any other priority value is stored as "normal".
            val allowedPriorities = setOf("urgent", "normal", "low")
            // If the household lists no members, the creator alone is recorded as a member of the
            // need.
            val memberUids = household.memberUids.ifEmpty { listOf(uid) }
            val data = mapOf(
                "householdId" to household.id,
                "createdBy" to uid,
                "memberUids" to memberUids,
                "title" to title,
                "quantityLabel" to quantityLabel,
                "estimatedPrice" to price,
                "roomId" to roomId.take(128),
                "roomName" to roomName.take(60),
                "memberId" to memberId.take(128),
                "memberName" to memberName.take(60),
                "category" to category.take(32),
                "priority" to if (priority in allowedPriorities) priority else "normal",
                "status" to "pending",
                "note" to note?.trim()?.take(300)?.ifEmpty { null },
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Dropping null values leaves out the note field entirely when it is absent or empty,
            // rather than storing an explicit null.
            docRef.set(data.filterValues { it != null }).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun updateNeed(
        householdId: String,
        needId: String,
        title: String,
        quantityLabel: String,
        estimatedPrice: Double,
        roomId: String,
        roomName: String,
        memberId: String,
        memberName: String,
        category: String,
        priority: String,
        note: String?
    ): Result<Unit> {
        val path = "households/$householdId/needs/$needId"
        return try {
            requireUserId()
            // A blank id would make the path end at the needs collection instead of a document.
            require(needId.isNotBlank()) { "Failed requirement." }
            val title = title.trim().take(120)
            if (title.isEmpty()) throw IllegalArgumentException(tr("اسم الاحتياج مطلوب", "Need name required"))
            val price = estimatedPrice.coerceIn(0.0, 10_000_000.0)
            val allowedPriorities = setOf("urgent", "normal", "low")
            val updateMap = mutableMapOf<String, Any?>(
                "title" to title,
                "quantityLabel" to quantityLabel.trim().ifBlank { "1" }.take(40),
                "estimatedPrice" to price,
                "roomId" to roomId.take(128),
                "roomName" to roomName.take(60),
                "memberId" to memberId.take(128),
                "memberName" to memberName.take(60),
                "category" to category.take(32),
                "priority" to if (priority in allowedPriorities) priority else "normal",
                "updatedAt" to FieldValue.serverTimestamp()
            )
            val allowedNote = note?.trim()?.take(300)
            // A null or blank note leaves any stored note unchanged, so an edit cannot clear a
            // note.
            if (!allowedNote.isNullOrEmpty()) updateMap["note"] = allowedNote
            
            // update() fails if the document does not exist, so an edit never creates a need.
            db.document(path).update(updateMap).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

}
