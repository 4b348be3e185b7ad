package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.UserProfile
import com.example.i18n.tr
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class HouseholdRepository(
    private val db: FirebaseFirestore,
    private val defaultCurrency: String
) {
    companion object

    // Auth & Setup
    suspend fun ensureUserAndHousehold(user: FirebaseUser): Result<String> {
        val uid = user.uid
        try {
            // 1. Check if user document exists
            val userDocRef = db.collection("users").document(uid)
            val userSnap = userDocRef.get().await()
            if (userSnap.exists()) {
                val profile = userSnap.toObject(UserProfile::class.java)
                // A profile that fails to map, or has a blank id, falls through to the membership
                // lookup below.
                val existingHhId = profile?.activeHouseholdId ?: ""
                if (existingHhId.isNotBlank()) {
                    return Result.success(existingHhId)
                }
            }

            // Check if user is a member of an existing household
            val existingHouseholds = db.collection("households")
                .whereArrayContains("memberUids", uid)
                .limit(1)
                .get().await()
            // With limit(1), a user in several households gets whichever one the query returns
            // first.
            if (!existingHouseholds.isEmpty) {
                val hhId = existingHouseholds.documents.first().id
                // Update user profile
                upsertUserProfile(user, hhId)
                return Result.success(hhId)
            }

            // 2. Household does not exist. Create default household + default rooms!
            val newHouseholdRef = db.collection("households").document()
            val generatedHhId = newHouseholdRef.id
            val inviteCode = generateInviteCode()
            // A blank or missing name falls back to the localized label; longer names are cut to
            // 60 characters.
            val ownerDisplayName = user.displayName
                ?.takeIf { it.isNotBlank() }
                ?.take(60)
                ?: tr("صاحب المنزل", "Homeowner")

            // All writes below go into one batch, so the household, invite mapping, rooms, member
            // and profile are committed together or not at all.
            val batch = db.batch()

            // Household record
            val householdData = mapOf(
                "name" to tr("منزل العائلة", "Family home"),
                "ownerId" to uid,
                "memberUids" to listOf(uid),
                "inviteCode" to inviteCode,
                "currency" to defaultCurrency.trim().ifBlank { tr("ر.س", "Rs") }.take(12),
                "monthlyBudget" to 5000.0,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            batch.set(newHouseholdRef, householdData)

            // Invite code mapping
            val inviteData = mapOf(
                "householdId" to generatedHhId,
                "householdName" to tr("منزل العائلة", "Family home"),
                "ownerId" to uid,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Keyed by the invite code itself, so resolving a code is a single document read.
            batch.set(db.collection("householdInvites").document(inviteCode), inviteData)

            // Default rooms creation
            val defaultRooms = listOf(
                Triple(tr("المطبخ", "the kitchen"), "kitchen", 0xFF0D5C63L),
                Triple(tr("غرفة المعيشة", "Living room"), "living", 0xFFE09F3EL),
                Triple(tr("غرفة النوم", "Bedroom"), "bedroom", 0xFF4A6FA5L),
                Triple(tr("الحمام", "the bathroom"), "bathroom", 0xFF3E7B5BL),
                Triple(tr("المخزن", "The store"), "storage", 0xFF8E5572L),
                Triple(tr("غرفة الأطفال", "Children's room"), "kids", 0xFFC85A32L)
            )
            defaultRooms.forEach { (name, icon, color) ->
                val roomDoc = newHouseholdRef.collection("rooms").document()
                val roomData = mapOf(
                    "householdId" to generatedHhId,
                    "createdBy" to uid,
                    "memberUids" to listOf(uid),
                    "name" to name,
                    "iconKey" to icon,
                    "colorHex" to color,
                    "monthlyBudget" to 0.0,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                batch.set(roomDoc, roomData)
            }

            // Default member definition for the current user
            val defaultMemberDoc = newHouseholdRef.collection("members").document()
            val memberData = mapOf(
                "householdId" to generatedHhId,
                "createdBy" to uid,
                "memberUids" to listOf(uid),
                "name" to ownerDisplayName,
                "roleLabel" to tr("مدير المنزل", "Home manager"),
                "avatarKey" to "father",
                "colorHex" to 0xFF0D5C63L,
                "linkedUid" to uid,
                "monthlyAllowance" to 0.0,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            batch.set(defaultMemberDoc, memberData)

            // Update/Create user profile
            val userProfileData = mutableMapOf<String, Any>(
                "userId" to uid,
                "displayName" to ownerDisplayName,
                "activeHouseholdId" to generatedHhId,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Cut to 160 characters first, then dropped if blank; with no email the profile has no
            // email field.
            user.email
                ?.take(160)
                ?.takeIf { it.isNotBlank() }
                ?.let { userProfileData["email"] = it }

            // userSnap was read at the start. An existing profile with no active household only
            // gets these two fields changed, keeping its other fields; a full set would replace
            // the whole document.
            if (userSnap.exists()) {
                batch.update(userDocRef, mapOf("activeHouseholdId" to generatedHhId, "updatedAt" to FieldValue.serverTimestamp()))
            } else {
                batch.set(userDocRef, userProfileData)
            }

            batch.commit().await()
            return Result.success(generatedHhId)
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation propagates instead of being returned as an
            // ordinary failure.
            if (e is CancellationException) throw e
            // Any failure is reported under the user's document path, even when another write in
            // the batch caused it.
            handleFirestoreError(e, OperationType.WRITE, "users/$uid")
            return Result.failure(e)
        }
    }

}
