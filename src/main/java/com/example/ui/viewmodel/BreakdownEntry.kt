/*
 * Immutable row of a categorized breakdown: label, amount, count, share and display color.
 */
package com.example.ui.viewmodel

data class BreakdownEntry(
    val id: String,
    val label: String,
    val amount: Double,
    val count: Int,
    val share: Float,
    val colorHex: Long,
    val iconKey: String = "other"
)
