/*
 * Drives the Family tab of MainActivity end to end, mostly both as a guest and as a signed-in
 * user. It covers rooms and members (add, edit, delete), household name, budget and currency,
 * copying the invite code, joining by code, the admin household switch with sample data, and the
 * guest demo reset. start opens the tab, reveal scrolls the list until a node is composed, and
 * message waits out each snackbar so that later taps are not covered. Signed-in results are also
 * checked in Firestore through fields and activeHouseholdOf.
 */
package com.example

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Household
import com.example.data.model.WorldCurrenciesCatalog
import com.example.data.repository.HouseholdRepository
import com.example.ui.viewmodel.HouseholdViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Issue 9: rooms, family members, household settings, invites, joining, admin tools and the guest reset (Family tab). */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @get:Rule val composeRule = createEmptyComposeRule()
    /**
     * Set by start and kept so that a test can reach the running activity, as the admin test does
     * to fetch the view model.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Opens the Family tab as a guest or as a newly signed-in user (returned). */
    private fun start(guest: Boolean, email: String = "u-${UUID.randomUUID()}@mail.example"): FirebaseUser? {
        // A guest run signs out first so that the guest button can be tapped. A signed-in run uses
        // a new user with the given email, random unless the caller passes one.
        val user = if (guest) null.also { Firebase.auth.signOut() } else signIn(email = email)
        scenario = launchApp()
        if (guest) composeRule.click("auth_guest_button")
        composeRule.awaitTag("nav_tab_family")
        composeRule.clickTab(AppTab.FAMILY)
        // Waiting for the settings button confirms that the Family tab is composed before the
        // caller acts.
        composeRule.awaitTag("family_open_settings")
        return user
    }

    /** Scrolls the Family list item by item until a node matching [m] is composed, then into view. */
    private fun reveal(m: SemanticsMatcher): SemanticsNodeInteraction {
        // index lives outside the polling lambda, so each poll of waitUntil scrolls one item
        // further than the last.
        var index = 0
        composeRule.waitUntil(10_000) {
            // On each miss, the scrollable node is scrolled to the next index. If scrolling fails
            // (past the last item, or no scrollable node yet), index restarts at 0. The list is
            // swept again until the 10 second limit.
            composeRule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty().also { found ->
                if (!found && runCatching { composeRule.onNode(hasScrollToIndexAction()).performScrollToIndex(index++) }.isFailure) index = 0
            }
        }
        return composeRule.onNode(m).shown()
    }

    /**
     * waitForIdle lets the dialog or screen opened by the click settle before the next step.
     */
    private fun tap(tag: String) { reveal(hasTestTag(tag)).performClick(); composeRule.waitForIdle() }

    /** Waits for the snackbar [text], then for it to leave (it would cover the buttons below it). */
    private fun message(text: String) { composeRule.awaitText(text); gone(hasText(text)) }

    /**
     * Polls for up to 10 seconds until no node matches m. It also passes at once for a node that
     * never existed.
     */
    private fun gone(m: SemanticsMatcher) = composeRule.waitUntil(10_000) { composeRule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }

    /**
     * Matches a node whose test tag starts with kind_row_ and that has a descendant with exactly
     * the text name. For example, row("room", "Garage") matches a room_row_ node that contains the
     * text Garage.
     */
    private fun row(kind: String, name: String) = SemanticsMatcher("$kind row of $name") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("${kind}_row_") == true
    } and hasAnyDescendant(hasText(name))

    /** The unlabeled edit (0) or delete (1) icon button of a room row. */
    private fun roomButton(name: String, index: Int) = reveal(row("room", name)).onChildren().filter(hasClickAction())[index]

    /**
     * onNode is only resolved when used. So reveal inside also scrolls the member row into
     * composition before the caller's click looks the button up by its content description.
     */
    private fun memberButton(name: String, label: String) =
        composeRule.onNode(hasContentDescription(label) and hasAnyAncestor(row("member", name))).also { reveal(row("member", name)) }

    /**
     * Blocks until the document snapshot at path has been read.
     */
    private fun fields(path: String) = runBlocking { db.document(path).get().await() }

    private fun roomsAddEditDelete(guest: Boolean) {
        start(guest)
        tap("family_add_room")
        composeRule.type("room_name_input", "Garage")
        composeRule.click("room_icon_garden")
        // Color index 2 is checked as preselected when the room is edited, which proves the color
        // was saved.
        composeRule.click("room_color_2")
        composeRule.type("room_budget_input", "300")
        composeRule.click("room_save_button")
        message("Room added")
        // The budget shows as 300 followed by a space and the currency, hence the substring match.
        // The chosen garden icon is identified by its content description.
        reveal(row("room", "Garage"))
            .assert(hasAnyDescendant(hasText("Monthly budget:300 ", substring = true)))
            .assert(hasAnyDescendant(hasContentDescription("The garden")))

        // Index 0 among the row's clickable children is edit. The next line checks that the saved
        // color is preselected in the dialog.
        roomButton("Garage", 0).performClick()
        composeRule.onNodeWithTag("room_color_2").assertIsSelected()
        composeRule.type("room_name_input", "Workshop")
        composeRule.click("room_icon_laundry")
        composeRule.click("room_color_5")
        // Clearing the budget saves the room with no ceiling, shown by the text asserted below.
        composeRule.type("room_budget_input", "")
        composeRule.click("room_save_button")
        message("The room has been updated")
        reveal(row("room", "Workshop"))
            .assert(hasAnyDescendant(hasText("Without a separate monthly ceiling")))
            .assert(hasAnyDescendant(hasContentDescription("Laundry")))
        // Reopening and saving without changes must still succeed and keep color 5.
        roomButton("Workshop", 0).performClick()
        composeRule.onNodeWithTag("room_color_5").assertIsSelected()
        composeRule.click("room_save_button")
        message("The room has been updated")

        // Index 1 is delete. No confirmation step follows: the test only waits for the row to
        // disappear.
        roomButton("Workshop", 1).performClick()
        gone(row("room", "Workshop"))
    }

    @Test fun guestRoomsAddEditDelete() = roomsAddEditDelete(guest = true)

    @Test fun signedInRoomsAddEditDelete() = roomsAddEditDelete(guest = false)

    private fun membersAddEditDelete(guest: Boolean) {
        start(guest)
        tap("family_add_member")
        composeRule.type("member_name_input", "Nora")
        // The role typed here is shown on the row. On edit, a role of only a space falls back to
        // "Family member".
        composeRule.type("member_role_input", "Aunt")
        composeRule.click("member_avatar_grandma")
        composeRule.click("member_color_3")
        composeRule.type("member_allowance_input", "250")
        composeRule.click("member_save_button")
        message("Family member added")
        reveal(row("member", "Nora")).assert(hasAnyDescendant(hasText("Aunt")))
            .assert(hasAnyDescendant(hasText("Monthly allowance: 250 ", substring = true)))

        // The member row's buttons carry content descriptions, so Edit and Delete are found by
        // label rather than by position.
        memberButton("Nora", "Edit").performClick()
        composeRule.onNodeWithTag("member_avatar_grandma").assertIsSelected()
        composeRule.onNodeWithTag("member_color_3").assertIsSelected()
        composeRule.type("member_name_input", "Noura")
        composeRule.type("member_role_input", " ")
        composeRule.click("member_avatar_girl")
        composeRule.click("member_color_6")
        // A fractional allowance is kept and later shown as 80.5.
        composeRule.type("member_allowance_input", "80.5")
        composeRule.click("member_save_button")
        message("The individual's data has been updated")
        reveal(row("member", "Noura")).assert(hasAnyDescendant(hasText("Family member")))
            .assert(hasAnyDescendant(hasText("Monthly allowance: 80.5 ", substring = true)))
        memberButton("Noura", "Edit").performClick()
        composeRule.onNodeWithTag("member_avatar_girl").assertIsSelected()
        composeRule.onNodeWithTag("member_color_6").assertIsSelected()
        composeRule.click("member_save_button")
        message("The individual's data has been updated")

        memberButton("Noura", "Delete").performClick()
        gone(row("member", "Noura"))
    }

    @Test fun guestMembersAddEditDelete() = membersAddEditDelete(guest = true)

    @Test fun signedInMembersAddEditDelete() = membersAddEditDelete(guest = false)

    private fun householdSettings(guest: Boolean) {
        start(guest)
        tap("family_open_settings")
        // A name of only spaces is refused with a snackbar. The test then opens settings again
        // before entering valid values.
        composeRule.type("settings_name_input", "  ")
        composeRule.click("settings_save_button")
        message("House name required")

        tap("family_open_settings")
        composeRule.type("settings_name_input", "Beach House")
        composeRule.type("settings_budget_input", "7000")
        // The query is in capitals, and the JPY result must still be listed for the next click.
        composeRule.type("settings_currency_search", "JAPAN")
        // A curated country is listed once, in either language.
        assertEquals(1, WorldCurrenciesCatalog.allCountriesCurrencies.count { it.isoCode == "EGP" })
        composeRule.click("currency_result_JPY")
        composeRule.awaitText("Selected currency: ¥")
        composeRule.click("settings_save_button")
        composeRule.awaitText("Beach House")
        composeRule.awaitText("Currency: ¥")
        // 7000 is shown with a thousands separator, followed by the ¥ sign of the chosen currency.
        composeRule.awaitText("Monthly budget: 7,000 ¥")
        message("Home and budget settings have been updated")

        tap("family_open_settings")
        // Choosing the chip at index 8 must change the shown currency to €, while the budget stays
        // 7,000.
        composeRule.click("currency_chip_8")
        composeRule.click("settings_save_button")
        composeRule.awaitText("Monthly budget: 7,000 €")
    }

    @Test fun guestHouseholdSettings() = householdSettings(guest = true)

    @Test fun signedInHouseholdSettings() = householdSettings(guest = false)

    @Test fun inviteCodeIsShownAndCopied() {
        val user = start(guest = false)!!
        // The code comes from the stored active household, so the screen must show the stored
        // value.
        val code = activeHouseholdOf(user.uid).inviteCode
        composeRule.onNodeWithTag("invite_code").assert(hasText(code))
        tap("invite_copy")
        composeRule.awaitText("Invitation code copied:$code")
        // Reads the system clipboard, so the copy itself is checked, not just the snackbar.
        val clipboard = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    /** Writes a household nobody here belongs to, with its invite; returns its id and code. */
    private fun otherHousehold(currency: String): Pair<String, String> {
        // The code is C plus the first 9 hex digits of a random UUID in capitals, for example
        // C1A2B3C4D5. That makes 10 characters, distinct for each call.
        val code = "C" + UUID.randomUUID().toString().replace("-", "").take(9).uppercase()
        val id = "hh_$code"
        runBlocking {
            // Only the made-up owner is listed in memberUids, so a successful join must add the
            // test user.
            db.document("households/$id").set(mapOf("name" to "Home $code", "ownerId" to "owner_$code",
                "memberUids" to listOf("owner_$code"), "inviteCode" to code, "currency" to currency, "monthlyBudget" to 900.0)).await()
            // The invite is keyed by the code and points at the household, which is how joining
            // finds it.
            db.document("householdInvites/$code").set(mapOf("householdId" to id, "ownerId" to "owner_$code")).await()
        }
        return id to code
    }

    private fun join(code: String) {
        tap("family_open_join")
        composeRule.type("join_code_input", code)
        composeRule.click("join_confirm_button")
    }

    @Test fun signedInJoinByCode() {
        val (id, code) = otherHousehold("JX")
        val user = start(guest = false)!!
        // ab is refused as invalid, while the real code with a 0 appended passes that check but
        // finds no house.
        join("ab")
        message("Invitation code is invalid")
        join("${code}0")
        message("No house found with this code")
        // This invite has no householdId, which leads to the incomplete-data message.
        runBlocking { db.document("householdInvites/BROKEN1").set(mapOf("householdName" to "x")).await() }
        join("BROKEN1")
        message("Invitation data is incomplete")
        // The lowercased code still joins, so matching ignores letter case. The currency JX on
        // screen shows that the other household is now active.
        join(code.lowercase())
        composeRule.awaitText("Currency: JX")
        composeRule.onNodeWithTag("invite_code").assert(hasText(code))
        assertEquals(id, activeHouseholdOf(user.uid).id)
        // The join is also written to the household's memberUids.
        assertTrue(user.uid in fields("households/$id").toObject(Household::class.java)!!.memberUids)
    }

    @Test fun guestJoinNeedsSignIn() {
        start(guest = true)
        join("ABCD1234")
        // A guest who tries to join is told to sign in; nothing is looked up here.
        composeRule.awaitText("Joining with invitation code and cloud sync requires signing in with a Google account")
    }

    @Test fun adminSwitchesHouseholdAndFillsSampleData() {
        val (id, _) = otherHousehold("AX")
        // With the admin email, the admin badge and one button per household appear.
        val user = start(guest = false, email = HouseholdRepository.BOOTSTRAPPED_ADMIN_EMAIL)!!
        composeRule.awaitTag("top_bar_admin_badge")
        // Admin household buttons are tagged with the household id, so the household written above
        // can be picked directly.
        tap("admin_household_$id")
        message("Switched to the specified house with admin privileges")
        reveal(hasTestTag("admin_household_$id") and isSelected())
        reveal(hasText("Currency: AX"))
        assertEquals(id, activeHouseholdOf(user.uid).id)

        // The in-memory Firestore answers at once, so no frame sees the busy state: record every
        // value of isBusy with a collector that runs inline (no dispatcher).
        val busy = mutableListOf<Boolean>()
        lateinit var vm: HouseholdViewModel
        // The view model is keyed by the uid, so this is the same instance the activity's screens
        // use.
        scenario.onActivity { vm = ViewModelProvider(it)[user.uid, HouseholdViewModel::class.java] }
        // With an empty context there is no dispatcher, so the collector runs on this thread. It
        // records the current false at once and then each later value as it is set.
        suspend { vm.isBusy.collect { busy += it } }.startCoroutine(Continuation(EmptyCoroutineContext) {})
        tap("admin_populate_sample")
        reveal(row("room", "the kitchen"))
        reveal(hasTestTag("admin_populate_sample")).assertIsEnabled()
        // The sample fill sets isBusy to true and back to false, so the list reads false, true,
        // false.
        assertEquals(listOf(false, true, false), busy)
        runBlocking {
            // The sample fill writes 6 needs and 10 purchases into the household switched to
            // above.
            assertEquals(6, db.collection("households/$id/needs").get().await().documents.size)
            assertEquals(10, db.collection("households/$id/purchases").get().await().documents.size)
        }
    }

    @Test fun guestResetRestoresDemoData() {
        start(guest = true)
        // Clicks the delete button of the demo kitchen room, index 1 in its row.
        roomButton("the kitchen", 1).performClick()
        // r_kitchen is the id of the demo room, which the reset must bring back.
        gone(hasTestTag("room_row_r_kitchen"))
        message("The room has been deleted")
        // The reset restores the demo data, including the room deleted above.
        tap("guest_reset_demo")
        composeRule.awaitText("The experimental data has been reset")
        reveal(hasTestTag("room_row_r_kitchen"))
    }
}
