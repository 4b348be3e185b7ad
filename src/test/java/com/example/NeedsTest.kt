/*
 * Exercises the household needs list end to end under Robolectric. Signed-in tests drive
 * HouseholdRepository against the db document store and read stored NeedItem and PurchaseItem
 * documents back. Guest tests run against the fixed demo household opened by startGuestPreview.
 * Each UI test launches the app, moves by test tags and waits for a confirmation text before it
 * asserts, because writes and list updates arrive asynchronously.
 * repositoryValidatesAndClampsNeeds checks the repository's input rules with no UI at all.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.example.data.model.FamilyMember
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.data.repository.HouseholdRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Signs out first so the launch lands on the sign-in screen and not on a leftover session. It then
 * enters guest mode and waits for home_add_need as the sign that home is ready, so callers can
 * switch tabs right after it returns.
 */
internal fun ComposeTestRule.startGuestPreview() {
    Firebase.auth.signOut()
    launchApp()
    click("auth_guest_button")
    awaitTag("home_add_need")
}

/** Clicks the icon described [description] inside the node tagged [cardTag]. */
internal fun ComposeTestRule.clickInside(cardTag: String, description: String) {
    awaitTag(cardTag)
    // Matching on both the description and an ancestor tag picks the one icon inside this card.
    // Many cards share the same Modify or Delete description, so matching the description alone
    // would find several nodes.
    onNode(hasContentDescription(description) and hasAnyAncestor(hasTestTag(cardTag))).shown().performClick()
    // Lets the click's effects, such as an opened editor or a removed card, settle before the
    // caller's next query.
    waitForIdle()
}

/** A tall phone screen, so a list shows its header and first cards together. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class NeedsTest {
    /**
     * An empty rule composes nothing itself; launchApp starts the activity, and the rule only
     * finds and drives its nodes.
     */
    @get:Rule val composeRule = createEmptyComposeRule()

    @Test fun signedInAddsNeedFromHomeFabAndNeedsTab() {
        val user = signIn()
        launchApp()
        // Saving the empty form first shows that the title check runs before anything is written.
        composeRule.click("main_fab")
        composeRule.click("need_save_button")
        composeRule.awaitText("Need name required")

        // The household, its first room and its only member are read back from the store, so the
        // chip tags below can use real document ids.
        val house = activeHouseholdOf(user.uid)
        val room = rooms(house.id).first()
        val me = householdDocs<FamilyMember>(house.id, "members").single()
        composeRule.clickTab(AppTab.NEEDS)
        composeRule.click("needs_screen_add_button")
        composeRule.type("need_title_input", "Rice")
        composeRule.type("need_quantity_input", "5 kg")
        composeRule.type("need_price_input", "42.5")
        // Room and member chips are tagged with document ids, while category and priority chips
        // are tagged with fixed keys; each click selects one chip.
        listOf("need_room_${room.id}", "need_member_${me.id}", "need_category_cleaning", "need_priority_urgent")
            .forEach { composeRule.click(it) }
        composeRule.type("need_note_input", "Basmati")
        composeRule.click("need_save_button")
        composeRule.awaitText("The need has been added to the list")
        // The header counts pending needs, so a count of 1 means exactly the new item was saved.
        composeRule.awaitText("Required requirements (1)")
        val rice = householdDocs<NeedItem>(house.id, "needs").single()
        // Compares all stored fields as one list, so a mismatch shows every field together. The
        // status starts as pending, and the room name is copied from the room document.
        assertEquals(
            listOf("Rice", "5 kg", 42.5, room.id, room.name, me.id, "cleaning", "urgent", "pending", "Basmati"),
            with(rice) { listOf(title, quantityLabel, estimatedPrice, roomId, roomName, memberId, category, priority, status, note) }
        )
    }

    @Test fun guestEditsNeedFromItsCard() {
        composeRule.startGuestPreview()
        composeRule.clickTab(AppTab.NEEDS)
        // Modify on demo need n_1 opens the editor, which is checked to be prefilled with the
        // stored title.
        composeRule.clickInside("need_item_card_n_1", "Modify")
        composeRule.awaitTag("need_title_input").assert(hasText("Fresh milk and yoghurt"))
        composeRule.type("need_title_input", "Goat milk")
        composeRule.type("need_quantity_input", "1 L")
        composeRule.click("need_member_m_dad")
        composeRule.click("need_save_button")
        composeRule.awaitText("The requirement has been updated")
        composeRule.awaitText("Goat milk")
        // The card line joins room, member and quantity, so the changed member and quantity must
        // appear in it.
        composeRule.awaitText("the kitchen • Ahmed • الكمية: 1 L")
        // Editing leaves the pending count at the demo set's five.
        composeRule.awaitText("Required requirements (5)")
    }

    @Test fun guestMarksNeedPurchasedAndItEntersTheLedger() {
        composeRule.startGuestPreview()
        composeRule.clickTab(AppTab.NEEDS)
        // Marking n_1 purchased opens a form that asks only for the price paid and the buyer;
        // confirming writes a purchase and takes the need out of the pending list.
        composeRule.click("mark_purchased_n_1")
        composeRule.type("complete_price_input", "40")
        composeRule.click("complete_member_m_dad")
        composeRule.click("complete_confirm_button")
        composeRule.awaitText("The purchase was recorded and added to expenses")
        // Pending drops from five to four.
        composeRule.awaitText("Required requirements (4)")
        composeRule.click("filter_needs_purchased")
        composeRule.awaitText("Purchases made from the list (1)")
        composeRule.awaitTag("need_item_card_n_1")

        composeRule.clickTab(AppTab.PURCHASES)
        composeRule.type("purchases_search_input", "milk")
        composeRule.awaitText("1 Registered purchase")
        // The quantity shown comes from the need, since the completion form never asked for one.
        composeRule.awaitText("the kitchen • Ahmed • 3 packs")
        // The ledger total starts with the entered price 40, followed by a space and a currency
        // suffix.
        assertTrue(composeRule.ledgerSummary().first.startsWith("40 "))
    }

    @Test fun signedInReopensAndDeletesNeed() {
        val user = signIn()
        launchApp()
        composeRule.awaitTag("home_add_need")
        val house = activeHouseholdOf(user.uid)
        val repo = HouseholdRepository(db)
        // Seeds the need through the repository already purchased, so the UI test begins from the
        // purchased filter. runBlocking holds the test until both writes finish.
        runBlocking {
            repo.addNeed(house, "Batteries", "4", 9.0, "general", "General", "all", "everyone", "other", "normal", null).getOrThrow()
            val need = householdDocs<NeedItem>(house.id, "needs").single()
            repo.markNeedAsPurchased(house, need, 9.0, System.currentTimeMillis(), "all", "everyone").getOrThrow()
        }
        // The id is read after the status change, so the card tags below point at this same
        // document.
        val id = householdDocs<NeedItem>(house.id, "needs").single().id

        composeRule.clickTab(AppTab.NEEDS)
        composeRule.click("filter_needs_purchased")
        composeRule.awaitText("Move to the list").performClick()
        composeRule.awaitText("The item has been returned to the needs list")
        // The stored status is checked, not only the message, to prove the return to pending was
        // written.
        assertEquals("pending", householdDocs<NeedItem>(house.id, "needs").single().status)

        composeRule.click("filter_needs_pending")
        composeRule.clickInside("need_item_card_$id", "Modify")
        // The need was stored with roomId general and memberId all; reopening it must select the
        // none chips, which stand for those values.
        listOf("need_room_none", "need_member_none").forEach { composeRule.onNodeWithTag(it).assertIsSelected() }
        composeRule.click("need_save_button")
        composeRule.awaitText("The requirement has been updated")
        composeRule.clickInside("need_item_card_$id", "Delete")
        composeRule.awaitText("The requirement has been removed")
        // Deleting removes the document, and with no needs left the empty-state text appears
        // below.
        assertTrue(householdDocs<NeedItem>(house.id, "needs").isEmpty())
        composeRule.awaitText("The list is currently empty")
    }

    @Test fun guestFiltersNeeds() {
        composeRule.startGuestPreview()
        composeRule.clickTab(AppTab.NEEDS)
        // Filter chips are found by their visible label; Urgent narrows the pending list to the
        // two urgent demo needs.
        composeRule.awaitText("Urgent").performClick()
        composeRule.awaitText("Required requirements (2)")           // n_1, n_2
        composeRule.awaitText("Clear filters").performClick()
        composeRule.awaitText("Required requirements (5)")

        // Room and member filters combine, so only needs in that room and for that member remain.
        composeRule.awaitText("the kitchen").shown().performClick()
        composeRule.awaitText("Ahmed").shown().performClick()
        composeRule.awaitText("Required requirements (1)")           // n_5
        composeRule.click("filter_needs_purchased")
        composeRule.awaitText("Purchases made from the list (0)")
    }

    /** Repository rules under the needs jobs, with a signed-in user and no UI. */
    @Test fun repositoryValidatesAndClampsNeeds() = runBlocking {
        val user = signIn()
        val repo = HouseholdRepository(db)
        // No app is launched here, so user and household are set up through the repository before
        // activeHouseholdOf reads the household.
        repo.ensureUserAndHousehold(user).getOrThrow()
        val house = activeHouseholdOf(user.uid)
        // Re-reads the collection on every call, so each assertion sees the latest write.
        fun needs() = householdDocs<NeedItem>(house.id, "needs")
        suspend fun add(title: String, qty: String, price: Double, priority: String) =
            repo.addNeed(house, title, qty, price, "general", "General", "all", "everyone", "groceries", priority, null)

        // Worked case: " Tea " is trimmed to Tea, a blank quantity becomes "1", 2e7 is capped at
        // 1e7, and the unknown priority asap falls back to normal.
        add(" Tea ", "  ", 2e7, "asap").getOrThrow()
        val tea = needs().single()
        assertEquals(listOf("Tea", "1", 1e7, "normal", "pending"),
            listOf(tea.title, tea.quantityLabel, tea.estimatedPrice, tea.priority, tea.status))

        // Update applies the same rules: an empty quantity gives "1", -5.0 is raised to 0.0, and
        // LOW in capitals is not taken, so the priority stays normal.
        repo.updateNeed(house.id, tea.id, "Green tea", "", -5.0, "general", "General", "all", "everyone", "groceries", "LOW", null).getOrThrow()
        with(needs().single()) { assertEquals(listOf("Green tea", "1", 0.0, "normal"), listOf(title, quantityLabel, estimatedPrice, priority)) }
        // Updating an unknown id fails and must not create that document as a side effect.
        assertTrue(repo.updateNeed(house.id, "missing", "X", "1", 1.0, "general", "General", "all", "everyone", "groceries", "low", null).isFailure)
        assertFalse(db.document("households/${house.id}/needs/missing").get().await().exists())

        // Marking purchased sets the need's status and writes one purchase with the need's title,
        // the paid price, the buyer and sourceNeedId pointing back to the need.
        repo.markNeedAsPurchased(house, tea, 12.0, 1000L, "m1", "Mum").getOrThrow()
        assertEquals("purchased", needs().single().status)
        val bought = householdDocs<PurchaseItem>(house.id, "purchases").single()
        assertEquals(listOf("Tea", 12.0, "m1", tea.id), listOf(bought.title, bought.price, bought.memberId, bought.sourceNeedId))
        // A missing need fails the batch, so no orphan purchase is written.
        assertTrue(repo.markNeedAsPurchased(house, tea.copy(id = "gone"), 5.0, 1000L, "m1", "Mum").isFailure)
        // Still exactly one purchase after the failed call.
        assertEquals(1, householdDocs<PurchaseItem>(house.id, "purchases").size)
    }
}
