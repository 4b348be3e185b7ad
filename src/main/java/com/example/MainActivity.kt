/*
 * Starts the single activity. It initializes the app locale, enables edge-to-edge drawing and then
 * composes AppContent inside HousivoTheme.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import com.example.i18n.AppLocale
import com.example.ui.theme.HousivoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize the locale before any UI is composed.
        AppLocale.initialize(this)
        // Called before setContent, so the composed content is laid out to draw behind the system
        // bars.
        enableEdgeToEdge()
        setContent {
            HousivoTheme {
                AppContent()
            }
        }
    }
}
