package com.example

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.ui.viewmodel.HouseholdViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save, navigation and snackbar callbacks used by the household screens.
private fun onTabSelected(currentTabDelegate: MutableState<AppTab>, tab: AppTab) {
    currentTabDelegate.value = tab
}

// Shows the given code in a snackbar from the UI scope.
private fun showCodeSnackbar(
    uiScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    code: String
) {
    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine and
    // the caller returns at once; repeated calls are shown one after another.
    uiScope.launch {
        snackbarHostState.showSnackbar(code)
    }
}

private fun onSaveNeed(
    viewModel: HouseholdViewModel,
    editingNeedDelegate: MutableState<NeedItem?>,
    showNeedSheetDelegate: MutableState<Boolean>,
    title: String,
    qty: String,
    estPrice: Double,
    room: HomeRoom?,
    member: FamilyMember?,
    cat: String,
    prio: String,
    note: String?
) {
    val editingNeed = editingNeedDelegate.value
    // A non-null editing need means the sheet was opened for editing, and passing its id makes the
    // view model update that need instead of adding one.
    if (editingNeed != null) {
        viewModel.addOrUpdateNeed(
            id = editingNeed.id,
            title = title,
            quantity = qty,
            estimatedPrice = estPrice,
            room = room,
            member = member,
            category = cat,
            priority = prio,
            notes = note
        )
    } else {
        // A null id asks the view model for a new need.
        viewModel.addOrUpdateNeed(
            id = null,
            title = title,
            quantity = qty,
            estimatedPrice = estPrice,
            room = room,
            member = member,
            category = cat,
            priority = prio,
            notes = note
        )
    }
    // The sheet closes after the save in both branches, but the editing need is not cleared here.
    showNeedSheetDelegate.value = false
}

private fun onSavePurchase(
    viewModel: HouseholdViewModel,
    editingPurchaseDelegate: MutableState<PurchaseItem?>,
    showPurchaseSheetDelegate: MutableState<Boolean>,
    title: String,
    price: Double,
    qty: String,
    room: HomeRoom?,
    member: FamilyMember?,
    cat: String,
    millis: Long,
    note: String?
) {
    val editingPurchase = editingPurchaseDelegate.value
    // The editing purchase's id selects an update, and a null id selects an insert.
    if (editingPurchase != null) {
        viewModel.addOrUpdatePurchase(
            id = editingPurchase.id,
            title = title,
            price = price,
            quantity = qty,
            room = room,
            member = member,
            category = cat,
            date = millis,
            notes = note
        )
    } else {
        viewModel.addOrUpdatePurchase(
            id = null,
            title = title,
            price = price,
            quantity = qty,
            room = room,
            member = member,
            category = cat,
            date = millis,
            notes = note
        )
    }
    showPurchaseSheetDelegate.value = false
}

private fun onSaveRoom(
    viewModel: HouseholdViewModel,
    editingRoomDelegate: MutableState<HomeRoom?>,
    showRoomDialogDelegate: MutableState<Boolean>,
    name: String,
    iconKey: String,
    colorHex: Long,
    budget: Double
) {
    // When no room is being edited, ?.id yields null, so one call covers both adding and updating.
    viewModel.saveRoom(
        id = editingRoomDelegate.value?.id,
        name = name,
        iconKey = iconKey,
        colorHex = colorHex,
        budget = budget
    )
    showRoomDialogDelegate.value = false
}

private fun onSaveMember(
    viewModel: HouseholdViewModel,
    editingMemberDelegate: MutableState<FamilyMember?>,
    showMemberDialogDelegate: MutableState<Boolean>,
    name: String,
    role: String,
    avatarKey: String,
    colorHex: Long,
    allowance: Double
) {
    // The same null-id rule as for rooms applies here for adding versus updating a member.
    viewModel.saveMember(
        id = editingMemberDelegate.value?.id,
        name = name,
        role = role,
        avatarKey = avatarKey,
        colorHex = colorHex,
        allowance = allowance
    )
    showMemberDialogDelegate.value = false
}
