package com.example.i18n

/**
 * The text in the app's current language: ar in Arabic, en in English.
 */
fun tr(ar: String, en: String): String = if (AppLocale.language == AppLanguage.ARABIC) ar else en
