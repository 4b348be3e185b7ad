/*
 * Maps stored priority keys to entries that carry a display label.
 */
package com.example.data.model

import com.example.i18n.tr

enum class NeedPriority(val key: String, val label: String) {
    URGENT("urgent", tr("عاجل", "urgent")),
    NORMAL("normal", tr("عادي", "normal")),
    LOW("low", tr("مؤجل", "delayed"));

    companion object {
        /**
         * Any key matching no entry, such as "high", gives NORMAL.
         */
        fun fromKey(key: String) = entries.find { it.key == key } ?: NORMAL
    }
}
