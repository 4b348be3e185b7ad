/*
 * Holds helpers that other test classes also use, plus tests of the home screen and navigation.
 * nowWith, purchaseDoc and needDoc build timestamps and document maps. seedHousehold writes a
 * household with one room and one member for a new user, and withApp runs steps on an app that it
 * then closes. The wide-screen test checks the spending totals, budget remainder, pending needs
 * and each shortcut, which Back must close. The narrow-screen test checks the bottom bar, the top
 * bar title, the floating button on each tab, and Back to Home.
 */
package com.example

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR

/** Now, changed by [change], in the device time zone. */
internal fun nowWith(change: Calendar.() -> Unit = {}): Long = Calendar.getInstance().apply(change).timeInMillis

/**
 * Only the title depends on price. For example, 12.5 gives "Item 12.5". Room and member default to
 * empty strings.
 */
internal fun purchaseDoc(at: Long, price: Double, room: String = "", member: String = "", category: String = "groceries") =
    mapOf("title" to "Item $price", "price" to price, "purchasedAtMillis" to at, "roomId" to room, "memberId" to member, "category" to category)

/**
 * status defaults to pending, so a need is pending unless another status is given.
 */
internal fun needDoc(title: String, price: Double, priority: String, room: String = "", member: String = "", status: String = "pending") =
    mapOf("title" to title, "estimatedPrice" to price, "priority" to priority, "roomId" to room, "memberId" to member, "status" to status)

/**
 * Signs in a new user whose active household is "Maple House" (SAR, monthly budget 100) with room
 * r_k "Kitchen", member m_a "Alma" and [docs] (paths under the household). Returns the uid.
 */
internal fun seedHousehold(vararg docs: Pair<String, Map<String, Any>>): String {
    val uid = signIn().uid
    val hh = "hh_$uid"
    // Every write gets householdId and memberUids, so each document lists the new uid as a member.
    fun put(path: String, data: Map<String, Any>) =
        runBlocking { db.document(path).set(data + mapOf("householdId" to hh, "memberUids" to listOf(uid))).await() }
    put("households/$hh", mapOf("name" to "Maple House", "ownerId" to uid, "currency" to "SAR", "monthlyBudget" to 100.0))
    put("households/$hh/rooms/r_k", mapOf("name" to "Kitchen", "iconKey" to "kitchen"))
    put("households/$hh/members/m_a", mapOf("name" to "Alma", "roleLabel" to "Mother"))
    docs.forEach { (path, data) -> put("households/$hh/$path", data) }
    // The profile naming hh as active is written last, after all household documents exist.
    put("users/$uid", mapOf("userId" to uid, "activeHouseholdId" to hh))
    return uid
}

/**
 * Runs [steps] on a started app, then closes it: an open one would keep later tests' Compose
 * from going idle.
 */
internal fun ComposeTestRule.withApp(steps: ComposeTestRule.(ActivityScenario<MainActivity>) -> Unit) =
    launchApp().use { steps(it) }

@RunWith(RobolectricTestRunner::class)
class HomeNavigationTest {
    @get:Rule val composeRule = createEmptyComposeRule()

    /**
     * Presses Back. Its state change is made outside Compose's input handling, and a test that
     * ended with a snackbar showing leaves Compose's UI dispatcher without frames, so the change is
     * announced here instead of waiting for that dispatcher.
     */
    private fun back() { Espresso.pressBack(); Snapshot.sendApplyNotifications(); composeRule.waitForIdle() }

    /** The badge on the Needs item shows [count]. */
    private fun badge(tag: String, count: Int) =
        composeRule.onNode(hasText("$count") and hasAnyAncestor(hasTestTag(tag)), useUnmergedTree = true).assertExists()

    /** The top bar title: the one shown text above the content (64dp down) outside any button. */
    private fun title(): String = composeRule
        .onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) and !hasAnyAncestor(hasClickAction()), useUnmergedTree = true)
        .fetchSemanticsNodes().single { !it.boundsInRoot.isEmpty && it.boundsInRoot.bottom <= with(composeRule.density) { 64.dp.toPx() } }
        .config[SemanticsProperties.Text].single().text

    /** Clicks [tag], waits for [shows], runs [check], then Back closes what it opened. */
    private fun opens(tag: String, shows: String, check: () -> Unit = {}) {
        // awaitTag makes sure the opened screen exists before check runs. After Back, its tag must
        // be gone.
        composeRule.click(tag); composeRule.awaitTag(shows); check(); back()
        composeRule.onNodeWithTag(shows).assertDoesNotExist()
    }

    /**
     * An 800dp wide screen uses the navigation rail, so nav_tab_home is absent and the badge sits
     * on rail_tab_needs.
     */
    @Test @Config(qualifiers = "w800dp-h1000dp")
    fun homeShowsSpendingBudgetPendingNeedsAndActions() {
        // Totals: today is 12.5. Month adds the other day's 70 for 82.5. Year adds the other
        // month's 1000 for 1,082.5, and the 7 from last year never counts. The other day is 2 when
        // today is 1, so it stays in this month, and the other month is February in January, so it
        // stays in this year. Budget 100 minus 82.5 leaves 17.5. Pending: Milk 30 + Soap 12.5 =
        // 42.5, one of them urgent. The lamp is purchased, so it is not counted.
        seedHousehold(
            "purchases/now" to purchaseDoc(nowWith(), 12.5),
            "purchases/otherDay" to purchaseDoc(nowWith { set(DAY_OF_MONTH, if (get(DAY_OF_MONTH) == 1) 2 else 1) }, 70.0),
            "purchases/otherMonth" to purchaseDoc(nowWith { set(DAY_OF_MONTH, 1); set(MONTH, if (get(MONTH) == 0) 1 else 0) }, 1000.0),
            "purchases/lastYear" to purchaseDoc(nowWith { add(YEAR, -1) }, 7.0),
            "needs/milk" to needDoc("Milk", 30.0, "urgent", room = "r_k"),
            "needs/soap" to needDoc("Soap", 12.5, "normal", member = "m_a"),
            "needs/lamp" to needDoc("Lamp", 400.0, "urgent", status = "purchased"),
        )
        composeRule.withApp {
            awaitTag("home_open_settings")
            awaitText("Maple House")
            onNodeWithTag("home_today_spent").assertTextEquals("12.5 SAR")
            onNodeWithTag("home_month_spent").assertTextEquals("82.5 SAR")
            onNodeWithTag("home_year_spent").assertTextEquals("1,082.5 SAR")
            awaitText("Left in this month's budget: 17.5 SAR")
            onNodeWithTag("home_pending_count").assertTextEquals("2")
            onNodeWithTag("nav_tab_home").assertDoesNotExist()
            badge("rail_tab_needs", 2)
            awaitText("Urgent: 1")
            awaitText("Estimated cost: 42.5 SAR")
            onNodeWithTag("home_complete_lamp").assertDoesNotExist()

            // Each shortcut opens a form or screen, and Back closes it again.
            opens("home_add_need", "need_save_button")
            // The room shortcut opens the need form with that room preselected. The member
            // shortcut opens the purchase form the same way.
            opens("home_room_add_r_k", "need_save_button") { onNodeWithTag("need_room_r_k").assertIsSelected() }
            opens("home_add_purchase", "purchase_save_button")
            opens("home_member_add_m_a", "purchase_save_button") { onNodeWithTag("purchase_member_m_a").assertIsSelected() }
            opens("home_open_settings", "settings_save_button") { onNodeWithTag("settings_name_input").assert(hasText("Maple House")) }
            // The room card shows only the room's need (Milk), the member card only the member's
            // (Soap), and "all" shows both.
            opens("home_room_r_k", "need_item_card_milk") { onNodeWithTag("need_item_card_soap").assertDoesNotExist() }
            opens("home_member_m_a", "need_item_card_soap") { onNodeWithTag("need_item_card_milk").assertDoesNotExist() }
            opens("home_needs_all", "need_item_card_milk") { awaitTag("need_item_card_soap") }
            opens("home_open_stats", "stats_title")

            // Completing Milk at its estimated 30 records a purchase now: over the 100 budget.
            click("home_complete_milk")
            // After confirming, today is 12.5 + 30 = 42.5 and the month is 112.5, which is 12.5
            // over the budget of 100.
            click("complete_confirm_button")
            awaitText("Over budget by 12.5 SAR")
            onNodeWithTag("home_today_spent").assertTextEquals("42.5 SAR")
            onNodeWithTag("home_pending_count").assertTextEquals("1")
            awaitText("Urgent: 0")
        }
    }

    @Test
    fun narrowScreenBottomBarTitleFabAndBack() {
        // Signed out, so the app opens at the sign-in screen, where the guest button is tapped.
        Firebase.auth.signOut()
        composeRule.withApp {
            click("auth_guest_button")
            awaitTag("home_open_settings")
            // The default narrow screen has a bottom bar and no rail.
            onNodeWithTag("rail_tab_home").assertDoesNotExist()
            // As a guest, the Needs item on the bottom bar shows 5.
            badge("nav_tab_needs", 5)
            assertEquals("Family Home (Beta)", title())
            opens("main_fab", "need_save_button")
            clickTab(AppTab.NEEDS)
            assertEquals("Needs", title())
            opens("main_fab", "need_save_button")
            clickTab(AppTab.PURCHASES)
            assertEquals("Purchases", title())
            opens("main_fab", "purchase_save_button")
            // Stats and Family show their tab title but have no floating button.
            for (tab in listOf(AppTab.STATS, AppTab.FAMILY)) {
                clickTab(tab)
                assertEquals(tab.title, title())
                onNodeWithTag("main_fab").assertDoesNotExist()
            }
            // Back from Family returns to Home, with its title, instead of leaving the app.
            back()
            awaitTag("home_open_settings")
            assertEquals("Family Home (Beta)", title())
        }
    }
}
