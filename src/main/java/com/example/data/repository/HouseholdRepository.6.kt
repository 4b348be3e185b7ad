package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class HouseholdRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {

    companion object

    suspend fun syncSubcollectionMembership(household: Household, rooms: List<HomeRoom>, members: List<FamilyMember>, needs: List<NeedItem>, purchases: List<PurchaseItem>): Result<Unit> {
        val id = household.id
        // A blank id or a single-member household returns success without touching Firestore.
        if (id.isNotBlank() && household.memberUids.size > 1) {
            try {
                val uid = requireUserId()
                // Only a current member of the household mirrors its member list onto the subdocuments.
                if (uid !in household.memberUids) return Result.success(Unit)
                // The mirrored member list is capped at 20 entries.
                val candidates = household.memberUids.take(20)
                val batch = db.batch()
                // One counter covers all four collections, so together they never queue more than
                // 450 updates and later collections get whatever is left.
                var ops = 0
                val householdRef = db.collection("households").document(id)

                // Updates stop once the batch holds 450 operations.
                rooms.asSequence().filter { !it.memberUids.containsAll(candidates) && ops < 450 }.forEach {
                    // A document whose list already holds every candidate, even with extra uids,
                    // is left unchanged.
                    batch.update(householdRef.collection("rooms").document(it.id), mapOf("memberUids" to candidates, "updatedAt" to FieldValue.serverTimestamp()))
                    ops++
                }
                members.asSequence().filter { !it.memberUids.containsAll(candidates) && ops < 450 }.forEach {
                    batch.update(householdRef.collection("members").document(it.id), mapOf("memberUids" to candidates, "updatedAt" to FieldValue.serverTimestamp()))
                    ops++
                }
                needs.asSequence().filter { !it.memberUids.containsAll(candidates) && ops < 450 }.forEach {
                    batch.update(householdRef.collection("needs").document(it.id), mapOf("memberUids" to candidates, "updatedAt" to FieldValue.serverTimestamp()))
                    ops++
                }
                purchases.asSequence().filter { !it.memberUids.containsAll(candidates) && ops < 450 }.forEach {
                    batch.update(householdRef.collection("purchases").document(it.id), mapOf("memberUids" to candidates, "updatedAt" to FieldValue.serverTimestamp()))
                    ops++
                }

                // An empty batch is never committed.
                if (ops > 0) batch.commit().await()
                return Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, "households/$id")
                return Result.failure(e)
            }
        }
        return Result.success(Unit)
    }

    fun observePurchases(householdId: String, asBootstrappedAdmin: Boolean): Flow<List<PurchaseItem>> =
        flow {
            // Runs when the flow is collected, not when it is created.
            val me = requireUserId()
            val path = "households/$householdId/purchases"
            emitAll(
                (if (asBootstrappedAdmin) {
                    db.collection("households").document(householdId).collection("purchases")
                } else {
                    db.collection("households").document(householdId).collection("purchases")
                        .whereArrayContains("memberUids", me)
                }).snapshots()
                    .map { snapshot -> snapshot.toObjects(PurchaseItem::class.java) }
                    .catch { unwrapAndLog(it, OperationType.LIST, path, me) }
            )
        }

    internal fun unwrapAndLog(error: Throwable, op: OperationType, path: String, expectedUid: String?): Nothing {
        // Walks the cause chain so a Firestore error wrapped inside another exception is still
        // found and logged.
        val firestoreEx = generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
        // A plain cancellation with no Firestore cause is rethrown without being logged.
        if (firestoreEx == null && error is CancellationException) {
            throw error
        }
        val exToLog = firestoreEx ?: (error as? Exception)
        // Logs only while the signed-in uid still equals the uid the query was built for, so
        // errors after a sign-out or account switch stay silent.
        if (exToLog != null && auth.currentUser?.uid == expectedUid) {
            handleFirestoreError(exToLog, op, path)
        }
        throw error
    }

}
