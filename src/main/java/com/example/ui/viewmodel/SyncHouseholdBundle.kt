/*
 * Hands a household and its rooms, members, needs and purchases to the repository's subcollection
 * membership sync in one suspend call.
 */
package com.example.ui.viewmodel

import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem

internal suspend fun HouseholdViewModel.syncHouseholdBundle(
    household: Household,
    rooms: List<HomeRoom>,
    members: List<FamilyMember>,
    needs: List<NeedItem>,
    purchases: List<PurchaseItem>
) {
    // Nothing is caught here, so any exception the repository throws reaches the caller.
    repository.syncSubcollectionMembership(household, rooms, members, needs, purchases)
}
