/*
 * Checks that household data is created in Firestore and that the screen follows it. The first
 * sign-in makes a household with an invite, six rooms and an owner member, and a later start
 * reuses it. Outside writes to needs, the name and the active household show up on screen. A
 * broken profile or room document shows an error, and Retry runs the setup again. An admins entry
 * brings the badge. Joining by code reaches the rooms once the owner starts again, and a household
 * that already lists the user is opened instead of a new one.
 */
package com.example

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.FamilyMember
import com.example.data.repository.HouseholdRepository
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 4: household data in Cloud Firestore, signed in through the Auth stand-in. */
@RunWith(RobolectricTestRunner::class)
class HouseholdDataTest {
    @get:Rule val composeRule = createEmptyComposeRule()

    /**
     * Reads result without awaiting, so the get task must already be complete when it returns.
     */
    private fun doc(path: String): DocumentSnapshot = db.document(path).get().result
    private fun householdsOf(uid: String) = db.collection("households").whereArrayContains("memberUids", uid).get().result.documents

    @Test fun firstSignInCreatesTheHouseholdAndTheNextStartFindsIt() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The network country de makes the new household's currency €.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("de")
        val user = signIn(name = "Lina")
        val first = launchApp()
        composeRule.awaitText("Family home")
        val hhId = activeHouseholdOf(user.uid).id
        val household = doc("households/$hhId")
        assertEquals("€", household.getString("currency"))
        assertEquals(hhId, doc("householdInvites/${household.getString("inviteCode")}").getString("householdId"))
        assertEquals(6, rooms(hhId).size)
        val owner = db.collection("households/$hhId/members").get().result.toObjects(FamilyMember::class.java).single()
        // The single member created is the owner, linked to the user's uid and named after the
        // signed-in user.
        assertEquals(user.uid to "Lina", owner.linkedUid to owner.name)

        // The first app is closed before the second start. That start must find the same
        // household, without a second one or extra rooms.
        first.close()
        launchApp()
        composeRule.awaitText("Family home")
        assertEquals(hhId, activeHouseholdOf(user.uid).id)
        assertEquals(listOf(hhId), householdsOf(user.uid).map { it.id })
        assertEquals(6, rooms(hhId).size)
    }

    @Test fun theScreenFollowsFirestore() {
        val user = signIn()
        launchApp()
        composeRule.awaitText("Family home")
        val hhId = activeHouseholdOf(user.uid).id
        db.document("households/$hhId/needs/oil").set(mapOf(
            "householdId" to hhId, "createdBy" to user.uid, "memberUids" to listOf(user.uid), "title" to "Olive oil",
            "quantityLabel" to "1", "estimatedPrice" to 40.0, "category" to "groceries", "priority" to "urgent", "status" to "pending",
        ))
        composeRule.clickTab(AppTab.NEEDS)
        composeRule.awaitText("Olive oil")

        composeRule.clickTab(AppTab.HOME)
        db.document("households/$hhId").update(mapOf("name" to "Beach house"))
        composeRule.awaitText("Beach house")
        db.document("households/flat-${user.uid}").set(mapOf("name" to "City flat", "ownerId" to user.uid, "memberUids" to listOf(user.uid)))
        db.document("users/${user.uid}").update(mapOf("activeHouseholdId" to "flat-${user.uid}"))
        composeRule.awaitText("City flat")
    }

    @Test fun aFailureShowsItsTextAndRetryRunsTheBootstrapAgain() {
        val user = signIn()
        // A number where a string id is expected makes setup fail with a message that names the
        // field.
        db.document("users/${user.uid}").set(mapOf("userId" to user.uid, "activeHouseholdId" to 5L))
        launchApp()
        composeRule.awaitText("activeHouseholdId", substring = true)
        // With the id emptied, Retry runs the setup again, and it creates a household with the 6
        // default rooms.
        db.document("users/${user.uid}").update(mapOf("activeHouseholdId" to ""))
        composeRule.onNodeWithText("Retry").performClick()
        composeRule.awaitText("Family home")
        assertEquals(6, rooms(activeHouseholdOf(user.uid).id).size)
    }

    @Test fun aUserListedInAdminsGetsTheBadge() {
        val listed = signIn()
        db.document("admins/${listed.uid}").set(mapOf("userId" to listed.uid))
        launchApp()
        composeRule.awaitTag("top_bar_admin_badge")
    }

    @Test fun aJoinedMemberSeesTheRoomsOnceTheOwnerStartsAgain() {
        val repo = HouseholdRepository(db)
        val a = signIn()
        val hhA = runBlocking { repo.ensureUserAndHousehold(a) }.getOrThrow()
        val code = doc("households/$hhA").getString("inviteCode")!!
        val b = signIn()
        // The code is given lowercased and padded with spaces, and the join still succeeds.
        runBlocking { repo.ensureUserAndHousehold(b).getOrThrow(); repo.joinHouseholdByInviteCode(" ${code.lowercase()} ").getOrThrow() }

        // Signs in as the owner again, passing a's uid as sub.
        signIn(sub = a.uid)
        val owner = launchApp()
        // Once the owner's app has started, every room must list both uids in memberUids.
        composeRule.waitUntil(10_000) { rooms(hhA).all { it.memberUids.containsAll(listOf(a.uid, b.uid)) } }
        owner.close()

        signIn(sub = b.uid)
        launchApp()
        composeRule.clickTab(AppTab.FAMILY)
        // The joined user can scroll to the household's first room in the Family tab.
        composeRule.scrollToTag("room_row_${rooms(hhA).first().id}")
    }

    @Test fun aUserAlreadyListedInAHouseholdOpensThatOneInsteadOfANewOne() {
        val user = signIn()
        // An existing household that already lists the user must be opened, with no new household
        // created.
        db.document("households/shared-${user.uid}").set(mapOf("name" to "Shared", "memberUids" to listOf("someone", user.uid)))
        launchApp()
        composeRule.awaitText("Shared")
        assertEquals("shared-${user.uid}", activeHouseholdOf(user.uid).id)
        assertEquals(1, householdsOf(user.uid).size)
    }

    @Test fun aBrokenDocumentShowsAnErrorInsteadOfTheHousehold() {
        val user = signIn()
        launchApp()
        composeRule.awaitText("Family home")
        val hhId = activeHouseholdOf(user.uid).id
        // A text budget cannot be read as a number, so the error shown names monthlyBudget. After
        // the document is deleted, Retry brings the household back.
        db.document("households/$hhId/rooms/bad").set(mapOf("memberUids" to listOf(user.uid), "monthlyBudget" to "lots"))
        composeRule.awaitText("monthlyBudget", substring = true)
        db.document("households/$hhId/rooms/bad").delete()
        composeRule.onNodeWithText("Retry").performClick()
        composeRule.awaitText("Family home")
    }
}
