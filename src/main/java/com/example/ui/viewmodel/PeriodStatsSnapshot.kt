/*
 * Holds one period's stats: totals, average and maximum purchase, chart bars, room, member and
 * category breakdowns, and a filtered purchase list.
 */
package com.example.ui.viewmodel

import com.example.data.model.PurchaseItem
import com.example.data.model.StatsPeriod

/**
 * Every default is zero or empty, with MONTH as the period.
 */
data class PeriodStatsSnapshot(
    val period: StatsPeriod = StatsPeriod.MONTH,
    val periodTitle: String = "",
    val totalSpent: Double = 0.0,
    val purchaseCount: Int = 0,
    val averagePurchase: Double = 0.0,
    val maxSinglePurchase: Double = 0.0,
    val chartBars: List<ChartBarEntry> = emptyList(),
    val roomBreakdowns: List<BreakdownEntry> = emptyList(),
    val memberBreakdowns: List<BreakdownEntry> = emptyList(),
    val categoryBreakdowns: List<BreakdownEntry> = emptyList(),
    val filteredPurchases: List<PurchaseItem> = emptyList(),
)
