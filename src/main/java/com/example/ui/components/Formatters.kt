package com.example.ui.components

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// DecimalFormat is not thread-safe, so each call builds its own instance.
private fun englishFormat(pattern: String) =
    DecimalFormat(pattern, DecimalFormatSymbols(Locale.ENGLISH)).apply { roundingMode = RoundingMode.HALF_UP }

/** "1,250.5 ر.س", "36 $": grouped, at most two decimals, Latin digits. */
fun formatAmount(amount: Double, currency: String): String =
    "${englishFormat("#,##0.##").format(amount)} $currency"

/** "16/12 14:05" in the device time zone. */
fun formatShortDayTime(millis: Long): String =
    SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH).format(Date(millis))

/** Prefill text for an amount field: plain digits, empty for zero. */
internal fun amountInputText(amount: Double): String =
    if (amount == 0.0) "" else englishFormat("0.##").format(amount)

/** Parses an amount field, accepting Arabic-Indic digits and ',' / '٫' as decimal point; unparsable → 0.0. */
internal fun parseAmount(text: String): Double =
    text.trim()
        .map { c -> if (c in '٠'..'٩') '0' + (c - '٠') else if (c == ',' || c == '٫') '.' else c }
        .joinToString("")
        .toDoubleOrNull() ?: 0.0
