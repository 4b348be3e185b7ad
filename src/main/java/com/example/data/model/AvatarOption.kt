/*
 * Maps stored avatar keys to labels built by tr from two strings, evaluated once when the enum
 * loads.
 */
package com.example.data.model

import com.example.i18n.tr

enum class AvatarOption(val key: String, val label: String) {
    FATHER("father", tr("الأب", "father")),
    MOTHER("mother", tr("الأم", "the mom")),
    BOY("boy", tr("الابن", "Son")),
    GIRL("girl", tr("الابنة", "Daughter")),
    GRANDPA("grandpa", tr("الجد", "Grandfather")),
    GRANDMA("grandma", tr("الجدة", "Grandma")),
    PERSON("person", tr("عضو", "member"));

    companion object {
        /**
         * Any unmatched key, e.g. "uncle", falls back to PERSON.
         */
        fun fromKey(key: String): AvatarOption =
            entries.firstOrNull { it.key == key } ?: PERSON
    }
}
