/*
 * Launches the app signed out with the Compose clock frozen and checks that the first frame shows
 * the session check. It then lets the clock run until the Google sign-in button and the language
 * switcher appear, and saves a screenshot of that screen.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity as a fresh install opens it. Prints what the first screens show and
 * writes target/start-screen.png (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val composeRule = createEmptyComposeRule()

    @Test fun freshStartVerifiesSessionThenShowsSignIn() {
        Firebase.auth.signOut()
        // The clock is frozen so the first composed frame can be read before a later frame
        // replaces the session message.
        composeRule.mainClock.autoAdvance = false
        val scenario = launchApp()
        val first = composeRule.screenTexts()
        println("First frame: $first")
        assertTrue(first.contains("Verifying session..."))

        composeRule.mainClock.autoAdvance = true
        composeRule.awaitTag("auth_google_button")
        composeRule.onNodeWithTag("language_switcher").assertIsDisplayed()
        println("Sign-in screen: ${composeRule.screenTexts()}")
        val png = File("target/start-screen.png")
        composeRule.screenshot(scenario, png)
        println("Screenshot: ${png.absolutePath}")
        // A file of 1000 bytes or less is treated as an empty or failed capture.
        assertTrue(png.length() > 1000)
    }
}
