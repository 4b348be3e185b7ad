/*
 * Immutable dashboard summary of spending totals and need counts; every field defaults to zero.
 */
package com.example.ui.viewmodel

data class DashboardOverview(
    val todaySpent: Double = 0.0,
    val monthSpent: Double = 0.0,
    val yearSpent: Double = 0.0,
    val pendingNeedsCount: Int = 0,
    val urgentNeedsCount: Int = 0,
    val estimatedPendingCost: Double = 0.0
)
