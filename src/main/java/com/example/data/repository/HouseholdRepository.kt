/*
 * Reads and writes a Firestore tree for the signed-in user. The tree holds a households document
 * with rooms, members, needs and purchases subcollections, a users profile that points at the
 * active household, householdInvites entries keyed by invite code, and admins documents.
 * ensureUserAndHousehold runs at sign-in: it reuses the profile's active household, then any
 * household listing the user, and otherwise creates a full default household in one batch. The
 * observers wrap snapshot flows, read the uid when collected and, for non-admin callers, keep only
 * documents whose memberUids holds that uid. syncSubcollectionMembership rewrites that field so
 * every household member passes the filter. Writers trim and cap text, clamp numbers, stamp server
 * timestamps and return a Result, logging failures through handleFirestoreError and rethrowing
 * coroutine cancellation.
 */
package com.example.data.repository

import android.content.Context
import com.example.R
import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.data.model.UserProfile
import com.example.data.model.WorldCurrenciesCatalog
import com.example.i18n.tr
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.security.SecureRandom
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await

/**
 * Keeps no mutable state of its own. Every call works against the injected Firestore instance and
 * reads the signed-in user from auth at call time, so a sign-out between calls makes later calls
 * fail through requireUserId. defaultCurrency is read only when ensureUserAndHousehold creates a
 * new household.
 */
class HouseholdRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
    private val defaultCurrency: String = tr("ر.س", "Rs")
) {
    companion object {
        /**
         * BOOTSTRAPPED_ADMIN_EMAIL is compared case-insensitively in isBootstrappedAdmin.
         * BOOTSTRAP_ADMIN_EMAIL only fills the stored admin email when the user object carries
         * none.
         */
        const val BOOTSTRAPPED_ADMIN_EMAIL = "admin@household.example"
        const val BOOTSTRAP_ADMIN_EMAIL = "bootstrap.admin@mail.example"
        /**
         * ROOMS and COL_HOUSEHOLDS are used by saveRoom, deleteRoom and the seeding code. The
         * other methods spell the same collection names as literals, so renaming a collection
         * means changing both the constant and every literal.
         */
        private const val ROOMS = "rooms"
        private const val COL_HOUSEHOLDS = "households"
    }

    /**
     * Convenience constructor for app code. It opens the Firestore database whose id is stored in
     * string resources and takes the detected device-country currency symbol as the default
     * currency. auth keeps its default value.
     */
    constructor(context: Context) : this(
        db = FirebaseFirestore.getInstance(
            context.applicationContext.getString(R.string.firestore_database_id)
        ),
        defaultCurrency = WorldCurrenciesCatalog.detectDeviceCountryCurrency(context).symbol
    )

    /**
     * Every public operation calls this first, so a signed-out user gets IllegalStateException.
     * Most suspend writers call it inside their try block and return the exception as
     * Result.failure. The observer flows call it before emitAll, so the exception reaches the
     * collector directly and is not passed to their catch handlers.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid
            ?: throw IllegalStateException("User must be signed in with Google before accessing Firestore.")
    }

    /**
     * The alphabet holds 32 symbols and every code has six of them, giving 32^6 = 1,073,741,824
     * possible codes. Only uppercase letters and digits are used, and the length falls inside the
     * 4 to 16 range, so every generated code passes the normalisation and regex in
     * joinHouseholdByInviteCode.
     */
    private fun generateInviteCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // Invite codes grant access to a household, so draw them from a secure source.
        val random = SecureRandom().asKotlinRandom()
        // Each of the six positions is drawn independently with nextInt(32), so any symbol may
        // repeat within one code.
        return (0 until 6)
            .map { chars[random.nextInt(chars.length)] }
            .joinToString("")
    }


    // Auth & Setup
    suspend fun ensureUserAndHousehold(user: FirebaseUser): Result<String> {
        // Resolves the household to use after sign-in through three checks that stop at the first
        // hit: the profile's activeHouseholdId, then any household whose memberUids contains the
        // user, and finally a newly created default household. It returns the household id. Any
        // non-cancellation failure is logged against users/uid and returned as Result.failure.
        val uid = user.uid
        try {
            // 1. Check if user document exists
            val userDocRef = db.collection("users").document(uid)
            // A profile whose activeHouseholdId is missing or blank does not return here. It falls
            // through to the lookups below, so such a profile still gets a household.
            val userSnap = userDocRef.get().await()
            if (userSnap.exists()) {
                val profile = userSnap.toObject(UserProfile::class.java)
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
            // Because the query uses limit(1), a user in several households gets whichever
            // document the query returns first. upsertUserProfile then points the profile at that
            // household, creating the profile if it does not exist.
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
            // A null or blank display name becomes the localized default, and a long name is cut
            // to 60 characters. The same value is stored on both the owner's member record and the
            // profile.
            val ownerDisplayName = user.displayName
                ?.takeIf { it.isNotBlank() }
                ?.take(60)
                ?: tr("صاحب المنزل", "Homeowner")

            // Every write below goes into this one batch: the household, its invite entry, six
            // rooms, the owner's member record and the profile, which is 1 + 1 + 6 + 1 + 1 = 10
            // writes. They are committed together or not at all.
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
            // memberUids starts with only the owner, and joinHouseholdByInviteCode adds others
            // later. The currency is the trimmed default, replaced by the localized symbol when
            // blank and cut to 12 characters. The starting monthly budget is 5000.0.
            batch.set(newHouseholdRef, householdData)

            // Invite code mapping
            val inviteData = mapOf(
                "householdId" to generatedHhId,
                "householdName" to tr("منزل العائلة", "Family home"),
                "ownerId" to uid,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // The invite document uses the code itself as its id, so joinHouseholdByInviteCode can
            // fetch it with a direct read instead of a query. It copies the household id, the
            // household name and the owner.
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
            // Each default room gets a generated id and a memberUids list holding only the owner,
            // which is what the non-admin query in observeRooms filters on. monthlyBudget starts
            // at 0.0.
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
            // The email is added only when it is present and still non-blank after being cut to
            // 160 characters. Without an email, the profile simply lacks the field.
            user.email
                ?.take(160)
                ?.takeIf { it.isNotBlank() }
                ?.let { userProfileData["email"] = it }

            // userSnap comes from the read at the start of the method. If a profile exists without
            // a usable household, only the pointer and updatedAt change, so its createdAt and
            // other fields are kept. Otherwise the full profile is created.
            if (userSnap.exists()) {
                batch.update(userDocRef, mapOf("activeHouseholdId" to generatedHhId, "updatedAt" to FieldValue.serverTimestamp()))
            } else {
                batch.set(userDocRef, userProfileData)
            }

            // await suspends until the commit finishes. A failed commit leaves no partial
            // household behind.
            batch.commit().await()
            return Result.success(generatedHhId)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine can stop, instead of being turned into a
            // failed Result and logged.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, "users/$uid")
            return Result.failure(e)
        }
    }


    /**
     * Called when the user already belongs to a household found by query. It reads the profile
     * first, then writes it, outside a transaction. A missing profile is created with the same
     * name fallback and length caps as ensureUserAndHousehold. An existing profile only has
     * activeHouseholdId and updatedAt replaced.
     */
    private suspend fun upsertUserProfile(user: FirebaseUser, householdId: String) {
        val uid = user.uid
        val userDoc = db.collection("users").document(uid)
        val snap = userDoc.get().await()
        if (!snap.exists()) {
            val createPayload = mapOf(
                "userId" to uid,
                "displayName" to (user.displayName?.takeIf { it.isNotBlank() }?.take(60)
                    ?: tr("صاحب المنزل", "Homeowner")),
                "email" to user.email?.take(160),
                "activeHouseholdId" to householdId,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }
            // filterValues above drops the email entry when the user has no email, so no null
            // field is stored.
            userDoc.set(createPayload).await()
        } else {
            userDoc.update(
                mapOf(
                    "activeHouseholdId" to householdId,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
    }

    /**
     * Emits the profile document each time it changes. The uid is read when the flow is collected.
     * Asking for a different userId than the signed-in one fails with IllegalStateException from
     * check, before any listener starts.
     */
    fun observeUserProfile(userId: String): Flow<UserProfile?> = flow {
        val uid = requireUserId()
        check(uid == userId) { "User mismatch" }

        val path = "users/$uid"
        // Errors from the snapshot stream go to the profile error handler, together with the
        // collector, the document path and the uid captured at collection time.
        emitAll(
            SnapshotProfileFlow(db.collection("users").document(uid).snapshots())
                .catch { error ->
                    ObserveUserProfileErrorHandler(this@HouseholdRepository, path, uid)(this, error)
                }
        )
    }

    /**
     * True only when Auth email matches the protected account and the inbox is verified.
     */
    fun isBootstrappedAdmin(user: FirebaseUser?): Boolean {
        // A null user, or a user without an email, is never treated as the bootstrapped admin.
        val email = user?.email ?: return false
        return email.equals(BOOTSTRAPPED_ADMIN_EMAIL, ignoreCase = true) && user.isEmailVerified
    }


    /**
     * The user id is read each time the flow is collected. Snapshot errors go to the admin error
     * handler with the path and that id.
     */
    fun observeAllHouseholdsForAdmin(): Flow<List<Household>> = flow {
        // requireUserId runs even though this query does not filter by uid, so a signed-out
        // collector fails before listening. The listener covers the whole households collection.
        val uid = requireUserId()
        val path = "households"
        emitAll(
            HouseholdRepositoryObserveAllHouseholdsForAdminFlow(db.collection(path).snapshots())
                .catch { error -> HouseholdRepositoryObserveAllHouseholdsForAdminErrorHandler(this@HouseholdRepository, path, uid)(this, error) }
        )
    }

    /**
     * Returns success(true) in two cases: for the bootstrapped admin, after creating or refreshing
     * its admins document, and for any user whose admins document already exists. Every other user
     * gets success(false) and nothing is written.
     */
    suspend fun checkAndEnsureAdmin(user: FirebaseUser): Result<Boolean> {
        val uid = user.uid
        val path = "admins/$uid"
        return try {
            val adminRef = db.collection("admins").document(uid)
            
            // Strict check for bootstrap administrator
            val isBootstrap = isBootstrappedAdmin(user)
            
            // Users other than the bootstrapped admin are never granted admin here; only an admins
            // document that already exists counts.
            if (!isBootstrap) {
                // For non-bootstrap admins, we just check if their doc exists. Do not create.
                val adminSnap = adminRef.get().await()
                return Result.success(adminSnap.exists())
            }

            val adminSnap = adminRef.get().await()
            // For the bootstrapped admin, an existing document is refreshed with the current email
            // and display name, capped at 160 and 80 characters, and the localized default name is
            // used when the name is blank.
            if (adminSnap.exists()) {
                // Update existing bootstrap admin with latest identity
                val safeEmail = (user.email ?: BOOTSTRAP_ADMIN_EMAIL).take(160)
                val safeDisplayName = user.displayName?.takeIf { it.isNotBlank() }?.take(80)
                    ?: tr("مدير النظام", "System administrator")
                adminRef.update(
                    mapOf(
                        "email" to safeEmail,
                        "displayName" to safeDisplayName,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // Initialize document for bootstrap administrator if absent
                val safeEmail = (user.email ?: BOOTSTRAP_ADMIN_EMAIL).take(160)
                val safeDisplayName = user.displayName?.takeIf { it.isNotBlank() }?.take(80)
                    ?: tr("مدير النظام", "System administrator")
                // createdAt and userId are written only on this creation path. A refresh leaves
                // them unchanged.
                adminRef.set(
                    mapOf(
                        "userId" to uid,
                        "email" to safeEmail,
                        "displayName" to safeDisplayName,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure, including a failed write for the bootstrapped admin, is logged and
            // reported as success(false). Callers therefore see a failed check the same way as a
            // non-admin user.
            handleFirestoreError(e, OperationType.GET, path)
            Result.success(false)
        }
    }


    /**
     * Switches the active household by updating `users/{uid}.activeHouseholdId`.
     * The id is cut to at most 128 characters.
     */
    suspend fun switchActiveHousehold(householdId: String): Result<Unit> {
        // requireUserId runs before the try block here. A signed-out caller therefore gets
        // IllegalStateException thrown rather than Result.failure.
        val uid = requireUserId()
        val path = "users/$uid"
        return try {
            // Uses update, so the call fails when the users document does not exist yet. It does
            // not create the document.
            db.collection("users").document(uid).update(
                mapOf(
                    "activeHouseholdId" to householdId.take(128),
                    "updatedAt" to FieldValue.serverTimestamp()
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

    // ── Live observers ───────────────────────────────────────────────────

    fun observeHousehold(householdId: String): Flow<Household?> = flow {
        // The uid is captured when the flow is collected, so snapshot errors are reported with the
        // user who started listening, even if the account changes later.
        val uid = requireUserId()
        val path = "households/$householdId"
        val reference = db.collection("households").document(householdId)
        emitAll(
            HouseholdRepositoryObserveHouseholdFlow(reference.snapshots())
                .catch { e -> HouseholdRepositoryObserveHouseholdErrorHandler(this@HouseholdRepository, path, uid)(this, e) }
        )
    }

    /**
     * The error handlers log a failure and rethrow it, so the collector sees the error and the
     * listener stops.
     */
    fun observeRooms(householdId: String, asBootstrappedAdmin: Boolean = false): Flow<List<HomeRoom>> = flow {
        // The uid is read at collection time. For non-admin callers only rooms whose memberUids
        // lists this uid arrive, which is why syncSubcollectionMembership copies the household's
        // member list onto each room.
        val uid = requireUserId()
        val path = "households/$householdId/rooms"
        val base = db.collection("households").document(householdId).collection("rooms")
        // Bootstrapped admins read the whole collection; others only entries listing them as members.
        val query = if (asBootstrappedAdmin) base else base.whereArrayContains("memberUids", uid)
        emitAll(
            RoomsFlow(query.snapshots())
                .catch(RoomsErrorHandler(this@HouseholdRepository, path, uid))
        )
    }

    /**
     * Same shape as observeRooms, applied to the members subcollection. Admin callers get every
     * member record; other callers get only records whose memberUids contains their uid.
     */
    fun observeMembers(householdId: String, asBootstrappedAdmin: Boolean = false): Flow<List<FamilyMember>> = flow {
        val uid = requireUserId()
        val path = "households/$householdId/members"
        val base = db.collection("households").document(householdId).collection("members")
        val query = if (asBootstrappedAdmin) base else base.whereArrayContains("memberUids", uid)
        emitAll(
            MembersFlow(query.snapshots())
                .catch { e -> MembersErrorHandler(this@HouseholdRepository, path, uid)(this, e) }
        )
    }

    /**
     * Same shape as observeRooms, applied to the needs subcollection, with the same memberUids
     * filter for non-admin callers.
     */
    fun observeNeeds(householdId: String, asBootstrappedAdmin: Boolean = false): Flow<List<NeedItem>> = flow {
        val uid = requireUserId()
        val path = "households/$householdId/needs"
        val base = db.collection("households").document(householdId).collection("needs")
        val query = if (asBootstrappedAdmin) base else base.whereArrayContains("memberUids", uid)
        emitAll(
            NeedsFlow(query.snapshots())
                .catch { e -> NeedsErrorHandler(this@HouseholdRepository, path, uid)(this, e) }
        )
    }


    /**
     * Copies the household's member list onto child documents so that members who joined later
     * pass the memberUids filters of the observers. The four lists are the documents the caller
     * currently holds; documents missing from them are not touched.
     */
    suspend fun syncSubcollectionMembership(household: Household, rooms: List<HomeRoom>, members: List<FamilyMember>, needs: List<NeedItem>, purchases: List<PurchaseItem>): Result<Unit> {
        val id = household.id
        // With a blank id, or a household of one member, nothing is written and success is
        // returned.
        if (id.isNotBlank() && household.memberUids.size > 1) {
            try {
                val uid = requireUserId()
                // Only a current member of the household mirrors its member list onto the subdocuments.
                if (uid !in household.memberUids) return Result.success(Unit)
                // The mirrored member list is capped at 20 entries.
                val candidates = household.memberUids.take(20)
                // candidates holds at most the first 20 member uids. A document is rewritten only
                // when its memberUids lacks at least one candidate, and its field is then replaced
                // by candidates. For example, a household [a,b,c] and a room [a] gives the room
                // [a,b,c]. A room [a,b,c,d] passes containsAll and is left untouched.
                val batch = db.batch()
                // ops counts the writes queued so far. Each list is processed as a sequence, so an
                // item's filter runs only after the previous item was queued and ops was
                // incremented. The 450 cap therefore applies as writes are queued. For example,
                // with 500 stale rooms, 450 are queued, and the remaining 50 rooms plus all
                // members, needs and purchases wait for a later call. 450 stays under Firestore's
                // 500-write batch limit.
                var ops = 0
                val householdRef = db.collection("households").document(id)

                // Updates stop once the batch holds 450 operations.
                rooms.asSequence().filter { !it.memberUids.containsAll(candidates) && ops < 450 }.forEach {
                    batch.update(householdRef.collection("rooms").document(it.id), mapOf("memberUids" to candidates, "updatedAt" to FieldValue.serverTimestamp()))
                    ops++
                }
                // Members, needs and purchases share the same counter, so when the cap is reached,
                // documents earlier in the order rooms, members, needs, purchases are served
                // first.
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

                // An empty batch is not committed. Success is returned whether or not every
                // document was brought up to date.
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

    /**
     * Unlike the other observers, asBootstrappedAdmin has no default here, so every caller must
     * pass it explicitly.
     */
    fun observePurchases(householdId: String, asBootstrappedAdmin: Boolean): Flow<List<PurchaseItem>> =
        flow {
            val me = requireUserId()
            val path = "households/$householdId/purchases"
            emitAll(
                PurchasesFlow((if (asBootstrappedAdmin) {
                    db.collection("households").document(householdId).collection("purchases")
                } else {
                    db.collection("households").document(householdId).collection("purchases")
                        .whereArrayContains("memberUids", me)
                }).snapshots())
                    .catch(PurchasesErrorHandler(this@HouseholdRepository, path, me))
            )
        }

    /**
     * Walks the error's cause chain for the first FirebaseFirestoreException. A cancellation with
     * no Firestore cause is rethrown without logging. Otherwise the Firestore exception, or the
     * error itself when it is an Exception, is logged, but only while the signed-in uid still
     * equals userId. A listener ended by a sign-out or an account switch therefore does not report
     * under the new user. The method always ends by throwing the original error, which is why its
     * return type is Nothing.
     */
    internal fun unwrapAndLog(error: Throwable, operationType: OperationType, path: String, userId: String?): Nothing {
        val firestoreEx = generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
        if (firestoreEx == null && error is CancellationException) {
            throw error
        }
        val exToLog = firestoreEx ?: (error as? Exception)
        // A Throwable that is not an Exception and has no Firestore cause is not logged, but it is
        // still thrown below.
        if (exToLog != null && auth.currentUser?.uid == userId) {
            handleFirestoreError(exToLog, operationType, path)
        }
        throw error
    }


    /**
     * Creates one pending need with a generated id. Prices are clamped to 0..10,000,000, and any
     * priority outside urgent, normal and low is stored as normal. For example, priority "high" is
     * saved as "normal", and a price of -5.0 is saved as 0.0.
     */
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
            // A blank title fails before any write. The exception is caught below and logged with
            // the collection path, because path has not yet been replaced by the document path.
            if (title.isEmpty()) throw IllegalArgumentException(tr("اسم الاحتياج مطلوب", "Need name required"))
            // A blank quantity becomes "1". For example, "  2 kg " is stored as "2 kg".
            val quantityLabel = quantityLabel.trim().ifBlank { "1" }.take(40)
            val price = estimatedPrice.coerceIn(0.0, 10_000_000.0)
            val docRef = db.collection("households").document(household.id).collection("needs").document()
            path = docRef.path
            val allowedPriorities = setOf("urgent", "normal", "low")
            // The need copies the household's memberUids, so every member's filtered observeNeeds
            // query sees it. An empty list falls back to the creator alone.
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
            // filterValues drops the note entry when the note is null or empty after trimming, so
            // no null value is stored.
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
        // Applies the same cleaning as addNeed, but through update. householdId, createdBy,
        // memberUids and status are left as they are, and the call fails if the need document does
        // not exist.
        val path = "households/$householdId/needs/$needId"
        return try {
            requireUserId()
            // A blank needId is rejected here with IllegalArgumentException, which is returned as
            // Result.failure, so no write is attempted against a path ending in needs/.
            require(needId.isNotBlank())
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
            // Only a non-empty note is written. Passing null or blank leaves any stored note
            // unchanged, because update never removes a key that is absent from the map.
            if (!allowedNote.isNullOrEmpty()) updateMap["note"] = allowedNote
            
            db.document(path).update(updateMap).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }


    /**
     * Turns a pending need into a purchase. The need's status becomes purchased, and a new
     * purchase document copies the need's title, quantity, room, category and note, adding the
     * actual price, the buyer and the time. Both writes go through one batch.
     */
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
            val currentUid = requireUserId()
            val householdRef = db.collection("households").document(householdId)
            val needRef = householdRef.collection("needs").document(need.id)
            // The purchase id is generated on the client so both writes can share one batch.
            val purchaseRef = householdRef.collection("purchases").document()

            // Purchase prices are capped at 100,000,000, ten times the cap applied to need
            // estimates.
            val price = actualPrice.coerceIn(0.0, 100_000_000.0)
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

            // The status change and the new purchase commit atomically. If the need document was
            // deleted meanwhile, the update fails and the purchase is not created either.
            // sourceNeedId in the payload links the purchase back to the need.
            db.batch().apply {
                update(needRef, mapOf("status" to "purchased", "updatedAt" to FieldValue.serverTimestamp()))
                set(purchaseRef, purchasePayload)
            }.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are logged against the need's path, whichever of the two writes failed.
            handleFirestoreError(e, OperationType.WRITE, needPath)
            Result.failure(e)
        }
    }

    /**
     * Sets the status back to pending and changes nothing else. Purchases created earlier by
     * markNeedAsPurchased stay in place.
     */
    suspend fun reopenNeed(householdId: String, needId: String): Result<Unit> {
        val path = "households/$householdId/needs/$needId"
        return try {
            requireUserId()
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

    /**
     * Deletes only the need document. Purchases that point at it through sourceNeedId keep that
     * id.
     */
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
        // Holds the collection path until the document id exists, so a failed title check is
        // logged against the collection.
        var path = "households/${household.id}/purchases"
        return try {
            val uid = requireUserId()
            val cleanTitle = title.trim().take(120)
            // require throws IllegalArgumentException carrying the localized message, which the
            // caller receives inside Result.failure.
            require(cleanTitle.isNotEmpty()) { tr("اسم المشتريات مطلوب", "Purchasing name required") }
            val docRef = db.collection("households").document(household.id).collection("purchases").document()
            path = docRef.path
            val resolvedMemberUids = household.memberUids.takeIf { it.isNotEmpty() } ?: listOf(uid)
            // The quantity is trimmed and becomes "1" when empty. It is cut to 40 characters only
            // when it is put into the payload.
            val coercedQty = quantityLabel.trim().takeIf { it.isNotEmpty() } ?: "1"
            val coercedNote = note?.trim()?.take(300)?.ifBlank { null }
            // The note entry is put only when the note is non-blank after trimming and cutting to
            // 300 characters. A missing or blank note leaves the key out of the document.
            val payload = buildMap<String, Any?> {
                put("householdId", household.id)
                put("createdBy", uid)
                put("memberUids", resolvedMemberUids)
                put("title", cleanTitle)
                // 1e8 is the same 100,000,000 cap that markNeedAsPurchased applies.
                put("price", price.coerceIn(0.0, 1e8))
                put("quantityLabel", coercedQty.take(40))
                put("roomId", roomId.take(128))
                put("roomName", roomName.take(60))
                put("memberId", memberId.take(128))
                put("memberName", memberName.take(60))
                put("category", category.take(32))
                // A negative purchase time is stored as 0.
                put("purchasedAtMillis", purchasedAtMillis.coerceAtLeast(0L))
                coercedNote?.let { put("note", it) }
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
        // Applies the same cleaning as addPurchase through update. householdId, createdBy and
        // memberUids stay as they are, and the call fails if the purchase document does not exist.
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
            // A null or blank note is skipped, so the stored note keeps its previous value.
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


    /**
     * Deletes only the purchase. A need that produced it through markNeedAsPurchased keeps its
     * purchased status.
     */
    suspend fun deletePurchase(householdId: String, purchaseId: String): Result<Unit> {
        val path = "households/$householdId/purchases/$purchaseId"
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
        // path starts as the collection path and is replaced by the document path in whichever
        // branch runs, so a failed write is logged against the room it targeted.
        var path = "households/$hhId/$ROOMS"
        return try {
            val uid = requireUserId()
            val cleanName = name.trim().take(60)
            if (cleanName.isEmpty()) {
                throw IllegalArgumentException(tr("\u0627\u0633\u0645 \u0627\u0644\u063a\u0631\u0641\u0629 \u0645\u0637\u0644\u0648\u0628", "Room name required"))
            }
            val safeBudget = monthlyBudget.coerceIn(0.0, 1e8)
            // A null or blank roomId selects creation. Any other value is treated as the id of an
            // existing room.
            if (roomId.isNullOrBlank()) {
                // إنشاء
                val docRef = db.collection("households").document(hhId)
                    .collection(ROOMS).document()
                path = docRef.path
                // A new room copies the household's memberUids, or just the creator when that list
                // is empty, so it appears in the members' filtered observeRooms queries.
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
                // update fails when no room has this id; it never creates one.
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
        // Deletes only the room document. Needs and purchases that stored this roomId and roomName
        // keep both values.
        val path = "households/$householdId/$ROOMS/$roomId"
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
        // path starts at the collection and becomes the member document's path in either branch
        // before the write.
        var path = "households/${household.id}/members"
        return try {
            val uid = requireUserId()
            val cleanName = name.trim().take(60)
            if (cleanName.isEmpty()) {
                throw IllegalArgumentException(tr("اسم فرد العائلة مطلوب", "Family member's name is required"))
            }
            // A blank role becomes the localized default, and any role is cut to 40 characters.
            val cleanRole = roleLabel.trim().ifBlank { tr("عضو العائلة", "Family member") }.take(40)
            // The allowance is clamped to 0..100,000,000. For example, -50.0 is saved as 0.0.
            val safeAllowance = monthlyAllowance.coerceIn(0.0, 100_000_000.0)

            if (memberId.isNullOrBlank()) {
                val ref = db.collection("households").document(household.id).collection("members").document()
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
                // The update touches only the listed fields. householdId, createdBy, memberUids
                // and any linkedUid stay unchanged, and the call fails if the member does not
                // exist.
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
            // Cancellation is caught by the general clause and rethrown from there, which has the
            // same effect as the separate catch used elsewhere.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }


    /**
     * Deletes only the member record. Needs and purchases keep the memberId and memberName they
     * stored.
     */
    suspend fun deleteMember(householdId: String, memberId: String): Result<Unit> {
        val path = "households/$householdId/members/$memberId"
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

    /**
     * Updates name, currency and budget only. memberUids, ownerId and inviteCode are left alone. A
     * blank currency gets the same localized default used at creation, and for example "  EUR  "
     * is stored as "EUR".
     */
    suspend fun updateHouseholdSettings(
        householdId: String,
        name: String,
        currency: String,
        monthlyBudget: Double,
    ): Result<Unit> {
        val path = "households/$householdId"
        return try {
            requireUserId()
            val cleanName = name.trim().take(80)
            if (cleanName.isEmpty()) {
                throw IllegalArgumentException(tr("اسم المنزل مطلوب", "House name required"))
            }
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


    // Validates the code, looks up the invite, adds the user to the household if needed,
    // and sets it as the user's active household.
    suspend fun joinHouseholdByInviteCode(codeInput: String): Result<String> {
        // Input is normalised before validation. " ab12cd " becomes "AB12CD", which matches the 4
        // to 16 character uppercase letter and digit pattern. "AB-12" fails and is returned as
        // Result.failure.
        val cleanCode = codeInput.trim().uppercase()
        val invitePath = "householdInvites/$cleanCode"

        return try {
            val uid = requireUserId()
            if (!cleanCode.matches(Regex("^[A-Z0-9]{4,16}\$"))) {
                throw IllegalArgumentException(tr("رمز الدعوة غير صالح", "Invitation code is invalid"))
            }

            // A missing invite returns failure directly, without passing through the catch block,
            // so nothing is logged.
            val inviteDoc = db.document(invitePath).get().await()
            if (!inviteDoc.exists()) {
                return Result.failure(IllegalArgumentException(tr("لم يتم العثور على منزل بهذا الرمز", "No house found with this code")))
            }
            val targetHouseholdId = inviteDoc.getString("householdId")
                ?: return Result.failure(IllegalStateException(tr("بيانات الدعوة غير مكتملة", "Invitation data is incomplete")))

            // Loads every household listing the user and checks for the target id. Unlike the
            // lookup in ensureUserAndHousehold, this query has no limit.
            val alreadyMember = db.collection("households")
                .whereArrayContains("memberUids", uid)
                .get()
                .await()
                .documents
                .any { it.id == targetHouseholdId }

            if (!alreadyMember) {
                // arrayUnion adds the uid only when it is absent. The update fails if the
                // household document no longer exists.
                db.collection("households").document(targetHouseholdId).update(
                    mapOf(
                        "memberUids" to FieldValue.arrayUnion(uid),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }

            // The profile is updated, not set, so a user without a users document fails here. This
            // write is separate from the membership write above, so a failure here leaves the user
            // added to the household but not switched to it.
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
            handleFirestoreError(e, OperationType.WRITE, invitePath)
            Result.failure(e)
        }
    }


    /**
     * Seeds sample data for admin testing.
     * Adds default rooms and family members when missing, then writes open needs and
     * purchased items (spread over recent days and months) in one batch.
     */
    suspend fun seedDemoDataForTesting(
        household: Household,
        existingRooms: List<HomeRoom>,
        existingMembers: List<FamilyMember>
    ): Result<Unit> {
        // Failures are logged against the household document path.
        val path = "$COL_HOUSEHOLDS/${household.id}"
        return try {
            val uid = requireUserId()
            val hhId = household.id
            val hhRef = db.collection(COL_HOUSEHOLDS).document(hhId)
            val memberUidsField = household.memberUids.ifEmpty { listOf(uid) }
            // Every seeding write goes into this one batch: at most 5 rooms + 3 members + 6 needs
            // + 10 purchases = 24 writes.
            val batch = db.batch()

            // 1. Rooms
            val finalRooms = existingRooms.toMutableList()
            // Default rooms are added only when no rooms are passed in. There are five of them,
            // each with a monthly budget of 1200.0.
            if (finalRooms.isEmpty()) {
                val defaultRoomData = listOf(
                    Triple(tr("المطبخ", "the kitchen"), "kitchen", 0xFF0D5C63L),
                    Triple(tr("غرفة المعيشة", "Living room"), "living", 0xFFE09F3EL),
                    Triple(tr("غرفة النوم", "Bedroom"), "bedroom", 0xFF4A6FA5L),
                    Triple(tr("الحمام", "the bathroom"), "bathroom", 0xFF3E7B5BL),
                    Triple(tr("غرفة الأطفال", "Children's room"), "kids", 0xFFC85A32L)
                )
                for (triple in defaultRoomData) {
                    val rDoc = hhRef.collection("rooms").document()
                    val data = mapOf(
                        "householdId" to hhId,
                        "createdBy" to uid,
                        "memberUids" to memberUidsField,
                        "name" to triple.first,
                        "iconKey" to triple.second,
                        "colorHex" to triple.third,
                        "monthlyBudget" to 1200.0,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    batch.set(rDoc, data)
                    // Local HomeRoom copies carrying the generated ids let pickRoom point the
                    // needs and purchases below at rooms that so far exist only in the uncommitted
                    // batch.
                    finalRooms.add(HomeRoom(id = rDoc.id, householdId = hhId, name = triple.first, iconKey = triple.second, colorHex = triple.third))
                }
            }

            // 2. Family Members
            val finalMembers = existingMembers.toMutableList()
            // Members are seeded when the list holds at most one record, such as the owner record
            // created at sign-up. The three seeds are appended to that list, with a monthly
            // allowance of 600.0 each.
            if (finalMembers.size <= 1) {
                val memberSeedData = listOf(
                    Triple(tr("سارة", "pleasant"), tr("الأم", "the mom"), Pair("mother", 0xFFE09F3EL)),
                    Triple(tr("عمر", "age"), tr("الابن", "Son"), Pair("boy", 0xFF4A6FA5L)),
                    Triple(tr("ليان", "Lian"), tr("الابنة", "Daughter"), Pair("girl", 0xFFC85A32L))
                )
                for (seed in memberSeedData) {
                    val mDoc = hhRef.collection("members").document()
                    val data = mapOf(
                        "householdId" to hhId,
                        "createdBy" to uid,
                        "memberUids" to memberUidsField,
                        "name" to seed.first,
                        "roleLabel" to seed.second,
                        "avatarKey" to seed.third.first,
                        "colorHex" to seed.third.second,
                        "monthlyAllowance" to 600.0,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    batch.set(mDoc, data)
                    finalMembers.add(FamilyMember(id = mDoc.id, householdId = hhId, name = seed.first, roleLabel = seed.second))
                }
            }

            // 3. Active Needs
            val openNeedsList = listOf(
                DemoNeed(tr("حليب طازج ولبن", "Fresh milk and yoghurt"), tr("3 عبوات", "3 packs"), 36.0, "groceries", "urgent", tr("لإفطار العائلة", "For family breakfast")),
                DemoNeed(tr("منظف أرضيات ومعطر جو", "Floor cleaner and air freshener"), tr("عبوتان", "2 packs"), 48.0, "cleaning", "normal", tr("رائحة اللافندر", "Lavender scent")),
                DemoNeed(tr("دفاتر وألوان مدرسية", "School notebooks and colors"), tr("طقم كامل", "Complete set"), 75.0, "kids", "urgent", tr("احتياجات الأسبوع الدراسي", "Needs of the school week")),
                DemoNeed(tr("مصابيح LED موفرة", "LED lights are provided"), tr("4 قطع", "4 pieces"), 64.0, "maintenance", "normal", tr("لصالة الجلوس", "For the sitting room")),
                DemoNeed(tr("قهوة عربية وهيل", "Arabic coffee and cardamom"), tr("1 كجم", "1 kg"), 95.0, "groceries", "low", null),
                DemoNeed(tr("مناشف قطنية", "Cotton towels"), tr("3 قطع", "3 pieces"), 110.0, "personal", "normal", tr("لون أبيض أو بيج", "White or beige colour"))
            )
            // Needs are spread over rooms and members by index. With five rooms, need index 5
            // lands on the first room again.
            for ((index, item) in openNeedsList.withIndex()) {
                val room = pickRoom(finalRooms, index)
                val member = pickMember(finalMembers, index)
                val nRef = hhRef.collection("needs").document()
                val rawNeedData = mapOf(
                    "householdId" to hhId,
                    "createdBy" to uid,
                    "memberUids" to memberUidsField,
                    "title" to item.title,
                    "quantityLabel" to item.qty,
                    "estimatedPrice" to item.est,
                    "roomId" to room.first,
                    "roomName" to room.second,
                    "memberId" to member.first,
                    "memberName" to member.second,
                    "category" to item.cat,
                    "priority" to item.prio,
                    "status" to "pending",
                    "note" to item.note,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // A demo need whose note is null is stored without the note key.
                val needData = rawNeedData.filterValues { it != null }
                batch.set(nRef, needData)
            }

            // 4. Purchased Items
            val now = Calendar.getInstance()
            // currentDay counts from 1 and currentMonth from 0, as Calendar defines them. The
            // helpers below rely on that.
            val currentDay = now.get(Calendar.DAY_OF_MONTH)
            val currentMonth = now.get(Calendar.MONTH)
            val itemTemplates = listOf(
                DemoPurchase(tr("خضروات وفواكه طازجة", "Fresh vegetables and fruits"), 125.0, tr("سلة أسبوعية", "Weekly basket"), "groceries", millisDaysAgoInSameMonth(currentDay, 0, 10)),
                DemoPurchase(tr("خبز ومخبوزات طازجة", "Fresh bread and pastries"), 28.0, tr("4 أكياس", "4 bags"), "groceries", millisDaysAgoInSameMonth(currentDay, 0, 18)),
                DemoPurchase(tr("لحوم ودواجن للشهر", "Meat and poultry for the month"), 420.0, tr("6 كجم", "6 kg"), "groceries", millisDaysAgoInSameMonth(currentDay, 2, 13)),
                DemoPurchase(tr("مسحوق غسيل ومنعم ملابس", "Washing powder and fabric softener"), 89.0, tr("عبوة كبيرة", "Large package"), "cleaning", millisDaysAgoInSameMonth(currentDay, 4, 17)),
                DemoPurchase(tr("مكواة بخار للملابس", "Garment steamer"), 260.0, tr("جهاز واحد", "One device"), "appliances", millisDaysAgoInSameMonth(currentDay, 6, 19)),
                DemoPurchase(tr("فاتورة الإنترنت المنزلية", "Home internet bill"), 230.0, tr("اشتراك شهري", "Monthly subscription"), "bills", millisDaysAgoInSameMonth(currentDay, 9, 11)),
                DemoPurchase(tr("طقم أواني طهي تيفال", "Tefal cookware set"), 540.0, tr("7 قطع", "7 pieces"), "appliances", millisMonthsAgoInSameYear(currentMonth, 1, 12)),
                DemoPurchase(tr("مفارش وستائر لغرفة المعيشة", "Bedding and curtains for the living room"), 680.0, tr("طقم كامل", "Complete set"), "furniture", millisMonthsAgoInSameYear(currentMonth, 2, 18)),
                DemoPurchase(tr("صيانة مكيف غرفة النوم", "Bedroom air conditioner maintenance"), 310.0, tr("خدمة كاملة", "Full service"), "maintenance", millisMonthsAgoInSameYear(currentMonth, 3, 8)),
                DemoPurchase(tr("مستلزمات عناية شخصية وعطور", "Personal care supplies and perfumes"), 245.0, tr("5 عبوات", "5 packs"), "personal", millisMonthsAgoInSameYear(currentMonth, 4, 20))
            )
            // Purchases cycle through rooms and members the same way as needs, and each purchase
            // gets the same demo note.
            for ((index, item) in itemTemplates.withIndex()) {
                val room = pickRoom(finalRooms, index)
                val member = pickMember(finalMembers, index)
                val pRef = hhRef.collection("purchases").document()
                val data = mapOf(
                    "householdId" to hhId,
                    "createdBy" to uid,
                    "memberUids" to memberUidsField,
                    "title" to item.title,
                    "price" to item.price,
                    "quantityLabel" to item.qty,
                    "roomId" to room.first,
                    "roomName" to room.second,
                    "memberId" to member.first,
                    "memberName" to member.second,
                    "category" to item.cat,
                    "purchasedAtMillis" to item.millis,
                    "note" to tr("بيانات تجريبية للأدمين", "Experimental data for admins"),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                batch.set(pRef, data)
            }

            // Nothing is written unless the whole batch commits. Needs and purchases are never
            // compared with existing data, so a second run adds another full set.
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }


    // Cycles through the rooms by index; falls back to a general entry when the list is empty.
    private fun pickRoom(roomList: List<HomeRoom>, idx: Int): Pair<String, String> {
        var pair: Pair<String, String>
        // For example, with 5 rooms and idx 7, 7 % 5 = 2 selects the third room. With an empty
        // list the divisor becomes 1, getOrNull(0) returns null, and the fallback pair is used.
        roomList.getOrNull(idx % roomList.size.coerceAtLeast(1))?.let {
            pair = it.id to it.name
            return pair
        }
        pair = "general" to tr("عام للمنزل", "General for home")
        return pair
    }

    // Cycles through the members by index; falls back to "everyone" when the list is empty.
    private fun pickMember(memberList: List<FamilyMember>, idx: Int): Pair<String, String> {
        var pair: Pair<String, String>
        // For example, with 3 members and idx 4, 4 % 3 = 1 selects the second member. An empty
        // list falls through to the fallback pair.
        memberList.getOrNull(idx % memberList.size.coerceAtLeast(1))?.let {
            pair = it.id to it.name
            return pair
        }
        pair = "all" to tr("الجميع", "everyone")
        return pair
    }

    /** Time on an earlier day of the current month, clamped to the first day of the month. */
    private fun millisDaysAgoInSameMonth(curDay: Int, daysAgo: Int, hour: Int): Long {
        val c = Calendar.getInstance()
        // For example, curDay 3 with daysAgo 9 gives -6, so the first of the month is used.
        val targetDay = (curDay - daysAgo).coerceAtLeast(1)
        c.set(Calendar.DAY_OF_MONTH, targetDay)
        c.set(Calendar.HOUR_OF_DAY, hour)
        // The minute is fixed at 15. Seconds and milliseconds come from the current time.
        c.set(Calendar.MINUTE, 15)
        return maxOf(c.timeInMillis, 0L)
    }

    // An earlier month of the same calendar year (clamped to January), with the day clamped to the month's length.
    private fun millisMonthsAgoInSameYear(curMonth: Int, monthsAgo: Int, day: Int): Long {
        val c = Calendar.getInstance()
        // Months count from 0. For example, curMonth 2 with monthsAgo 3 gives -1, which becomes 0,
        // so early in the year several templates can fall in the same month.
        val targetMonth = (curMonth - monthsAgo).coerceAtLeast(0)
        c.set(Calendar.MONTH, targetMonth)
        // The month's length is read after the month is set. The template days 12, 18, 8 and 20
        // never exceed 28, so they pass through unchanged.
        val maxD = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        c.set(Calendar.DAY_OF_MONTH, day.coerceIn(1, maxD))
        // The hour is fixed at 14. Minutes, seconds and milliseconds come from the current time.
        c.set(Calendar.HOUR_OF_DAY, 14)
        return maxOf(c.timeInMillis, 0L)
    }
}
