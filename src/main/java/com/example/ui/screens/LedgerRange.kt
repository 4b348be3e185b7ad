/*
 * Four range choices, each with a label picked by tr from an Arabic and an English text.
 */
package com.example.ui.screens

import com.example.i18n.tr

internal enum class LedgerRange(val label: String) {
    TODAY(tr("اليوم", "today")),
    MONTH(tr("هذا الشهر", "This month")),
    YEAR(tr("هذه السنة", "This year")),
    ALL(tr("الكل", "everyone")),
}
