/*
 * Keeps the chosen app language in Compose state, so composables reading language or isRtl
 * recompose when it changes. initialize reads the saved code from private preferences at startup;
 * with none, it picks Arabic for an Arabic device locale and English otherwise. select saves a new
 * choice and updates the state.
 */
package com.example.i18n

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

object AppLocale {
    private const val PREFS_NAME = "housivo_preferences"
    private const val LANGUAGE_KEY = "app_language"
    /**
     * Holds English until initialize or select runs.
     */
    private val languageState = mutableStateOf(AppLanguage.ENGLISH)

    val language: AppLanguage get() = languageState.value
    val isRtl: Boolean get() = language.isRtl

    fun initialize(context: Context) {
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(LANGUAGE_KEY, null)
        // Without a saved choice, follow the device language
        setLanguage(
            stored?.let { AppLanguage.fromCode(it) }
                ?: if (Locale.getDefault().language == AppLanguage.ARABIC.code) {
                    AppLanguage.ARABIC
                } else {
                    AppLanguage.ENGLISH
                }
        )
    }

    fun select(context: Context, selected: AppLanguage) {
        // apply saves in the background, so the state below changes without waiting for the write.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(LANGUAGE_KEY, selected.code)
            .apply()
        setLanguage(selected)
    }

    private fun setLanguage(language: AppLanguage) {
        languageState.value = language
    }
}
