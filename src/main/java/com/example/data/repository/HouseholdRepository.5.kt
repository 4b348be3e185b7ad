package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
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

/**
 * Firestore access for the signed-in user's households, their rooms, members and needs, and for
 * users/{uid}.activeHouseholdId.
 */
class HouseholdRepository(
    private val db: FirebaseFirestore
) {
    companion object

    /**
     * Switches the active household by updating `users/{uid}.activeHouseholdId`.
     * The id is cut to at most 128 characters.
     */
    suspend fun switchActiveHousehold(householdId: String): Result<Unit> {
        val uid = requireUserId()
        val path = "users/$uid"
        return try {
            // Firestore update fails if users/{uid} does not exist yet; that error ends up in
            // Result.failure.
            db.collection("users").document(uid).update(
                mapOf(
                    "activeHouseholdId" to householdId.take(128),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the caller instead of being returned
            // as Result.failure.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    // ── Live observers ───────────────────────────────────────────────────

    fun observeHousehold(householdId: String): Flow<Household?> = flow {
        // The flow body runs on each collection, so the user id is read when collecting starts,
        // not when this method is called.
        val uid = requireUserId()
        val path = "households/$householdId"
        val reference = db.collection("households").document(householdId)
        // toObject yields null when the document does not exist, which is why the flow emits
        // Household?.
        emitAll(
            reference.snapshots()
                .map { snapshot -> snapshot.toObject(Household::class.java) }
                .catch { e -> handleFirestoreError(e, OperationType.GET, path) }
        )
    }

    /**
     * If handleFirestoreError returns normally, catch ends the flow after an error, so the
     * listener stops and no further lists arrive.
     */
    fun observeRooms(householdId: String, asBootstrappedAdmin: Boolean = false): Flow<List<HomeRoom>> = flow {
        val uid = requireUserId()
        val path = "households/$householdId/rooms"
        val base = db.collection("households").document(householdId).collection("rooms")
        // Bootstrapped admins read the whole collection; others only entries listing them as members.
        val query = if (asBootstrappedAdmin) base else base.whereArrayContains("memberUids", uid)
        emitAll(
            query.snapshots()
                .map { snapshot -> snapshot.toObjects(HomeRoom::class.java) }
                .catch { e -> handleFirestoreError(e, OperationType.LIST, path) }
        )
    }

    fun observeMembers(householdId: String, asBootstrappedAdmin: Boolean = false): Flow<List<FamilyMember>> = flow {
        val uid = requireUserId()
        val path = "households/$householdId/members"
        val base = db.collection("households").document(householdId).collection("members")
        // The member filter depends on each member document carrying a memberUids array.
        val query = if (asBootstrappedAdmin) base else base.whereArrayContains("memberUids", uid)
        emitAll(
            query.snapshots()
                .map { snapshot -> snapshot.toObjects(FamilyMember::class.java) }
                .catch { e -> handleFirestoreError(e, OperationType.LIST, path) }
        )
    }

    fun observeNeeds(householdId: String, asBootstrappedAdmin: Boolean = false): Flow<List<NeedItem>> = flow {
        val uid = requireUserId()
        val path = "households/$householdId/needs"
        val base = db.collection("households").document(householdId).collection("needs")
        val query = if (asBootstrappedAdmin) base else base.whereArrayContains("memberUids", uid)
        emitAll(
            query.snapshots()
                .map { snapshot -> snapshot.toObjects(NeedItem::class.java) }
                .catch { e -> handleFirestoreError(e, OperationType.LIST, path) }
        )
    }

}
