package com.example.i18n

/**
 * The two languages of the app; code is the ISO 639-1 code stored in preferences.
 */
enum class AppLanguage(val code: String, val isRtl: Boolean) {
    ARABIC("ar", true),
    ENGLISH("en", false);

    companion object {
        /**
         * Null for a code that names neither language.
         */
        fun fromCode(code: String): AppLanguage? = entries.firstOrNull { it.code == code }
    }
}
