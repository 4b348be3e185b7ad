/*
 * Immutable labelled value for one chart bar, optionally flagged as highlighted.
 */
package com.example.ui.viewmodel

data class ChartBarEntry(
    val label: String,
    val value: Double,
    val isHighlighted: Boolean = false
)
