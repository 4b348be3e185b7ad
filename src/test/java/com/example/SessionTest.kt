/*
 * Drives the session flows through the launched activity: Google sign-in with no provider, Google
 * sign-in with a shadowed account, the guest preview of the demo household, sign-out, and
 * switching the language to Arabic. A @Before step signs out of Firebase Auth, so every test
 * starts on the sign-in screen. The Google test swaps in GoogleAccountShadow through the
 * Robolectric config and gives it a generated ID token, then checks that a later launch is signed
 * in without a click. scrollToTag, shared with other tests, scrolls the first scrollable node
 * until the wanted tag is composed.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.i18n.AppLanguage
import com.example.i18n.AppLocale
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

/** Issue 3: sign-in, guest preview, sign-out and language, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val composeRule = createEmptyComposeRule()

    /**
     * Clears any user left signed in by an earlier test, so each launch starts on the sign-in
     * screen.
     */
    @Before fun signedOut() = Firebase.auth.signOut()

    @Test fun googleSignInWithoutProviderShowsTheFailureAndGuestStillWorks() {
        launchApp()
        composeRule.click("auth_google_button")
        // With no provider, the error is shown, nobody is signed in, and the button is enabled
        // again for a retry.
        composeRule.awaitTag("auth_error").assertTextEquals("No Google sign-in provider is available on this device")
        assertNull(Firebase.auth.currentUser)
        composeRule.onNodeWithTag("auth_google_button").assertIsEnabled()
        composeRule.click("auth_guest_button")
        composeRule.awaitText("Family Home (Beta)")
    }

    @Test @Config(shadows = [GoogleAccountShadow::class])
    fun googleSignInOpensTheTokensUserAndALaterStartSignsInWithoutTheButton() {
        // A random subject gives each run a fresh uid, so the household checked below is newly
        // made.
        val sub = UUID.randomUUID().toString()
        GoogleAccountShadow.idToken = googleIdToken("Rana", "rana@mail.example", true, sub)
        GoogleAccountShadow.authorized = false
        composeRule.withApp {
            click("auth_google_button")
            awaitText("Family home")
            // The token's subject becomes the Firebase uid, and that user owns the household
            // opened for them.
            assertEquals(sub, Firebase.auth.currentUser?.uid)
            assertEquals(sub, activeHouseholdOf(sub).ownerId)
        }
        // Only Firebase is signed out; the shadowed account stays, so the next launch signs the
        // same uid back in with no button press.
        Firebase.auth.signOut()
        launchApp()
        composeRule.awaitText("Family home")
        assertEquals(sub, Firebase.auth.currentUser?.uid)
    }

    @Test fun guestPreviewOpensTheDemoHousehold() {
        launchApp()
        composeRule.click("auth_guest_button")
        composeRule.awaitText("Family Home (Beta)")
        // The demo household has five pending needs.
        composeRule.onNodeWithTag("home_pending_count").shown().assertTextEquals("5")
        composeRule.clickTab(AppTab.NEEDS)
        composeRule.awaitText("Fresh milk and yoghurt")
        composeRule.clickTab(AppTab.PURCHASES)
        composeRule.scrollToTag("purchase_card_p_1").assert(hasText("Fresh vegetables and fruits", substring = true))
        composeRule.clickTab(AppTab.FAMILY)
        // The demo invite code is fixed, so it is compared exactly.
        composeRule.awaitTag("invite_code").assertTextEquals("DEMO24")
        // These rows can sit below the fold, so they are reached by scrolling the list.
        composeRule.scrollToTag("room_row_r_storage")
        composeRule.scrollToTag("member_row_m_daughter")
    }

    @Test fun signOutLeavesForTheSignInScreen() {
        signIn()
        launchApp()
        composeRule.awaitText("Family home")
        composeRule.clickTab(AppTab.FAMILY)
        composeRule.scrollToTag("family_sign_out").performClick()
        composeRule.awaitTag("auth_google_button")
        assertNull(Firebase.auth.currentUser)

        composeRule.click("auth_guest_button")
        // In guest mode, the badge in the top bar leads back to the sign-in screen.
        composeRule.click("top_bar_guest_signin_badge")
        composeRule.awaitTag("auth_google_button")
    }

    @Test fun arabicIsRightToLeftAndKeptForTheNextStart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        try {
            val scenario = launchApp()
            composeRule.awaitTag("auth_google_button")
            // In English the switcher sits in the left half of the screen; after the switch to
            // Arabic, the layout mirrors and the switcher moves to the right half.
            val half = composeRule.onRoot().fetchSemanticsNode().size.width / 2
            fun switcherLeft() = composeRule.onNodeWithTag("language_switcher").fetchSemanticsNode().boundsInRoot.left
            assertTrue(switcherLeft() < half)

            composeRule.click("language_switcher")
            composeRule.awaitText("تسجيل الدخول بحساب Google")
            // Once Arabic is active, the switcher offers English as the way back.
            composeRule.onNodeWithTag("language_switcher").assertTextEquals("English")
            assertTrue(switcherLeft() > half)
            // The choice is saved as "ar" under app_language in shared preferences, which is what
            // lets the recreated activity start in Arabic.
            val prefs = context.getSharedPreferences("housivo_preferences", Context.MODE_PRIVATE)
            assertEquals("ar", prefs.getString("app_language", null))

            scenario.recreate()
            composeRule.awaitText("المتابعة كضيف")
        } finally {
            // Resets to English even when an assertion fails, so the saved language cannot leak
            // into later tests.
            AppLocale.select(context, AppLanguage.ENGLISH)
        }
    }
}

/** Scrolls the lazy list on screen until the node with this tag is composed and shown. */
internal fun ComposeTestRule.scrollToTag(tag: String) = run {
    // Waits up to 10 seconds for any scrollable node, then scrolls the first one found. The tag
    // must therefore live in that first list. The node handle is returned for assertions.
    waitUntil(10_000) { onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasTestTag(tag))
    onNodeWithTag(tag)
}
