/*
 * Statistics time spans, each with a label from tr fixed at enum initialization.
 */
package com.example.data.model

import com.example.i18n.tr

enum class StatsPeriod(val label: String) {
    DAY(tr("اليوم", "today")),
    MONTH(tr("الشهر", "month")),
    YEAR(tr("السنة", "year"))
}
