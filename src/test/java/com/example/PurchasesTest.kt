/*
 * Tests the purchases ledger. Signed-in and guest users log, edit and delete purchases from the
 * UI. Search, time range and room or member filters must change the shown total and count
 * together, and the repository must apply its input rules. ledgerSummary reads the total and the
 * count straight from the screen text, and amount turns that total into a number, so sums can be
 * compared without depending on number formatting. Guest tests rely on the demo household's fixed
 * purchase ids and prices. ledgerSummary is also used by NeedsTest.
 */
package com.example

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.data.model.FamilyMember
import com.example.data.model.PurchaseItem
import com.example.data.repository.HouseholdRepository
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

/** The ledger's total and its "N Registered purchase" line, as shown. */
internal fun ComposeTestRule.ledgerSummary(): Pair<String, String> {
    // Waits for pending recomposition, so the texts read reflect the latest filter or edit.
    waitForIdle()
    val texts = screenTexts()
    // Relies on layout order: the two texts right after the Total Purchases label are the total
    // amount and then the count line.
    val i = texts.indexOfFirst { it.startsWith("Total Purchases") }
    return texts[i + 1] to texts[i + 2]
}

/**
 * Keeps the part before the first space and drops grouping commas; for example "2,317 SAR" gives
 * 2317.0.
 */
private fun amount(total: String) = total.substringBefore(' ').replace(",", "").toDouble()

/** A tall phone screen, so a list shows its header and first cards together. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PurchasesTest {
    @get:Rule val composeRule = createEmptyComposeRule()

    @Test fun signedInLogsEditsAndDeletesPurchaseFromHomeAndLedger() {
        val user = signIn()
        launchApp()
        // Opening the form from home and saving it empty shows the title error before any purchase
        // exists.
        composeRule.click("home_add_purchase")
        composeRule.click("purchase_save_button")
        composeRule.awaitText("Purchasing name required")

        val house = activeHouseholdOf(user.uid)
        val room = rooms(house.id).first()
        val me = householdDocs<FamilyMember>(house.id, "members").single()
        composeRule.clickTab(AppTab.PURCHASES)
        composeRule.click("purchases_screen_add_button")
        composeRule.type("purchase_title_input", "Kettle")
        composeRule.type("purchase_price_input", "99.5")
        composeRule.type("purchase_quantity_input", "1 unit")
        // purchase_date_yesterday moves the date back one day; the check below allows an hour
        // either side.
        listOf("purchase_room_${room.id}", "purchase_member_${me.id}", "purchase_category_appliances", "purchase_date_yesterday")
            .forEach { composeRule.click(it) }
        composeRule.type("purchase_note_input", "Steel")
        composeRule.click("purchase_save_button")
        composeRule.awaitText("Purchases have been registered successfully")
        val kettle = householdDocs<PurchaseItem>(house.id, "purchases").single()
        assertEquals(
            listOf("Kettle", 99.5, "1 unit", room.id, room.name, me.id, me.name, "appliances", "Steel"),
            with(kettle) { listOf(title, price, quantityLabel, roomId, roomName, memberId, memberName, category, note) }
        )
        val ago = System.currentTimeMillis() - kettle.purchasedAtMillis
        // The bound is 23 to 25 hours in milliseconds, 82,800,000 to 90,000,000, which accepts
        // "yesterday at about this time".
        assertTrue("yesterday, not $ago ms ago", ago in 23 * 3_600_000L..25 * 3_600_000L)

        // Without room and member: stored as "general"/"all", reopened on the leading chips.
        composeRule.click("ledger_range_ALL")
        composeRule.click("purchase_card_${kettle.id}")
        // The editor reopens with the stored room selected, which is then cleared.
        composeRule.onNodeWithTag("purchase_room_${room.id}").assertIsSelected()
        listOf("purchase_room_none", "purchase_member_none").forEach { composeRule.click(it) }
        composeRule.type("purchase_price_input", "80")
        composeRule.click("purchase_save_button")
        composeRule.awaitText("Your purchase history has been updated")
        // Clearing room and member stores the fallback ids general and all, along with the new
        // price.
        with(householdDocs<PurchaseItem>(house.id, "purchases").single()) { assertEquals(listOf(80.0, "general", "all"), listOf(price, roomId, memberId)) }
        composeRule.click("purchase_card_${kettle.id}")
        listOf("purchase_room_none", "purchase_member_none").forEach { composeRule.onNodeWithTag(it).assertIsSelected() }
        composeRule.click("purchase_save_button")
        composeRule.clickInside("purchase_card_${kettle.id}", "Delete purchase")
        composeRule.awaitText("Purchase history has been deleted")
        // Deleting from the card removes the document itself.
        assertTrue(householdDocs<PurchaseItem>(house.id, "purchases").isEmpty())
    }

    @Test fun guestEditsThenDeletesPurchase() {
        composeRule.startGuestPreview()
        composeRule.clickTab(AppTab.PURCHASES)
        // The ALL range plus a search for bread narrows the list to demo purchase p_2.
        composeRule.click("ledger_range_ALL")
        composeRule.type("purchases_search_input", "bread")
        composeRule.click("purchase_card_p_2")
        composeRule.awaitTag("purchase_title_input").assert(hasText("Fresh bread and pastries"))
        composeRule.type("purchase_title_input", "Croissants")
        composeRule.type("purchase_price_input", "31")
        composeRule.click("purchase_save_button")
        composeRule.awaitText("Your purchase history has been updated")
        // The renamed purchase must be found under its new title, and the single result's total
        // must equal the new price, 31.
        composeRule.type("purchases_search_input", "croissant")
        composeRule.awaitTag("purchase_card_p_2")
        assertEquals("1 Registered purchase", composeRule.ledgerSummary().second)
        assertEquals(31.0, amount(composeRule.ledgerSummary().first), 0.0)

        composeRule.clickInside("purchase_card_p_2", "Delete purchase")
        composeRule.awaitText("Purchase history has been deleted")
        // Clearing the search shows the remaining eight of the nine demo purchases.
        composeRule.type("purchases_search_input", "")
        composeRule.awaitText("8 Registered purchase")
    }

    @Test fun guestLedgerFiltersAndTotalFollows() {
        composeRule.startGuestPreview()
        composeRule.clickTab(AppTab.PURCHASES)
        // Selects a range, then parses the summary into total and count; for example "9 Registered
        // purchase" gives 9.
        fun range(name: String): Pair<Double, Int> {
            composeRule.click("ledger_range_$name")
            val (total, count) = composeRule.ledgerSummary()
            return amount(total) to count.substringBefore(' ').toInt()
        }
        val all = range("ALL")
        // The whole demo ledger holds nine purchases totalling 2317.
        assertEquals(2317.0 to 9, all)
        val today = range("TODAY")
        val month = range("MONTH")
        val year = range("YEAR")
        // Ranges nest: today within this month within this year within all, totals too.
        assertTrue("$today $month $year", today.second in 2 until all.second && today.second <= month.second && month.second <= year.second)
        assertTrue(today.first <= month.first && month.first <= year.first && year.first <= all.first)

        range("ALL")
        // The kitchen room filter leaves three purchases totalling 573.
        composeRule.awaitText("the kitchen").shown().performClick()
        assertEquals("3 Registered purchase", composeRule.ledgerSummary().second)        // p_1, p_2, p_3
        assertEquals(573.0, amount(composeRule.ledgerSummary().first), 0.0)
        // The member filter combines with the room filter, leaving two purchases totalling 545.
        composeRule.awaitText("Ahmed").shown().performClick()
        assertEquals(545.0 to "2 Registered purchase", composeRule.ledgerSummary().let { amount(it.first) to it.second })
        composeRule.awaitText("the kitchen").shown().performClick()            // room off again
        composeRule.awaitText("Ahmed").shown().performClick()                  // member off again
        composeRule.type("purchases_search_input", "bedroom")                  // room name p_5, title p_9
        assertEquals(570.0 to "2 Registered purchase", composeRule.ledgerSummary().let { amount(it.first) to it.second })
    }

    /** Repository rules under the ledger jobs, with a signed-in user and no UI. */
    @Test fun repositoryValidatesAndClampsPurchases() = runBlocking {
        val user = signIn()
        val repo = HouseholdRepository(db)
        repo.ensureUserAndHousehold(user).getOrThrow()
        val house = activeHouseholdOf(user.uid)
        suspend fun add(title: String, price: Double, qty: String, at: Long, note: String?) =
            repo.addPurchase(house, title, price, qty, "general", "General", "all", "everyone", "other", at, note)

        // Worked case: 2e8 is capped at 1e8, a blank quantity becomes "1", the negative time -1
        // becomes 0, and a blank note is stored as null.
        add("Lamp", 2e8, "  ", -1L, "  ").getOrThrow()
        with(householdDocs<PurchaseItem>(house.id, "purchases").single()) {
            assertEquals(listOf(1e8, "1", 0L, null), listOf(price, quantityLabel, purchasedAtMillis, note))
        }
        val missing = repo.updatePurchase(house.id, "missing", "X", 1.0, "1", "general", "General", "all", "everyone", "other", 1L, null)
        assertTrue(missing.isFailure)
        // A failed update on an unknown id leaves no document behind.
        assertFalse(db.document("households/${house.id}/purchases/missing").get().await().exists())
    }
}
