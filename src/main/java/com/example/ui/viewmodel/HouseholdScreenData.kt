/*
 * Bundles one household with its rooms, members, needs, purchases and summary totals into one
 * immutable value.
 */
package com.example.ui.viewmodel

import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem

/**
 * Every property has a default, so HouseholdScreenData() gives empty lists and zero totals.
 */
data class HouseholdScreenData(
    val household: Household = Household(),
    val rooms: List<HomeRoom> = emptyList(),
    val members: List<FamilyMember> = emptyList(),
    val needs: List<NeedItem> = emptyList(),
    val purchases: List<PurchaseItem> = emptyList(),
    val overview: DashboardOverview = DashboardOverview()
)
