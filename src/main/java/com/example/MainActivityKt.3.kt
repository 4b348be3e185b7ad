package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.data.model.StatsPeriod
import com.example.data.model.UiState
import com.example.ui.viewmodel.HouseholdScreenData
import com.example.ui.viewmodel.PeriodStatsSnapshot

// Small helpers that read and write the delegated state values used by the main household app.

private fun readScreenState(screenState: State<UiState<HouseholdScreenData>>): UiState<HouseholdScreenData> {
    return screenState.value
}

/**
 * Reading .value here registers a snapshot read for the composable or observer that calls this
 * helper, so that caller recomposes when the value changes. Called outside composition, it just
 * returns the current value without subscribing.
 */
private fun readStatsSnapshot(statsSnapshot: State<PeriodStatsSnapshot>): PeriodStatsSnapshot {
    return statsSnapshot.value
}

private fun readSelectedStatsPeriod(selectedStatsPeriod: State<StatsPeriod>): StatsPeriod {
    return selectedStatsPeriod.value
}

private fun readStatsOffset(statsOffset: State<Int>): Int {
    return statsOffset.value
}

private fun readIsAdmin(isAdmin: State<Boolean>): Boolean {
    return isAdmin.value
}

private fun readAllHouseholdsForAdmin(allHouseholdsForAdmin: State<List<Household>>): List<Household> {
    return allHouseholdsForAdmin.value
}

/**
 * Every value above is read-only State and has no write helper in this file. Only the MutableState
 * values below can be changed here.
 */
private fun readIsBusy(isBusy: State<Boolean>): Boolean {
    return isBusy.value
}

private fun readCurrentTab(currentTab: MutableState<AppTab>): AppTab {
    return currentTab.value
}

/**
 * Assigning .value marks the snapshot state changed, so composables that read it through the
 * matching read helper are scheduled to recompose. If the state was made with the default
 * structural-equality policy, assigning an equal value triggers no recomposition.
 */
private fun writeCurrentTab(currentTab: MutableState<AppTab>, tab: AppTab) {
    currentTab.value = tab
}

private fun readNeedsRoomFilter(needsRoomFilter: MutableState<String>): String {
    return needsRoomFilter.value
}

private fun writeNeedsRoomFilter(needsRoomFilter: MutableState<String>, value: String) {
    needsRoomFilter.value = value
}

private fun readNeedsMemberFilter(needsMemberFilter: MutableState<String>): String {
    return needsMemberFilter.value
}

private fun writeNeedsMemberFilter(needsMemberFilter: MutableState<String>, value: String) {
    needsMemberFilter.value = value
}

private fun readShowNeedSheet(showNeedSheet: MutableState<Boolean>): Boolean {
    return showNeedSheet.value
}

private fun writeShowNeedSheet(showNeedSheet: MutableState<Boolean>, value: Boolean) {
    showNeedSheet.value = value
}

/**
 * The nullable states hold either an item or null. Both helpers pass null through unchanged, so
 * writing null clears the held item.
 */
private fun readEditingNeed(editingNeed: MutableState<NeedItem?>): NeedItem? {
    return editingNeed.value
}

private fun writeEditingNeed(editingNeed: MutableState<NeedItem?>, value: NeedItem?) {
    editingNeed.value = value
}

private fun readDefaultRoomForSheet(defaultRoomForSheet: MutableState<String>): String {
    return defaultRoomForSheet.value
}

private fun writeDefaultRoomForSheet(defaultRoomForSheet: MutableState<String>, value: String) {
    defaultRoomForSheet.value = value
}

private fun readDefaultMemberForSheet(defaultMemberForSheet: MutableState<String>): String {
    return defaultMemberForSheet.value
}

private fun writeDefaultMemberForSheet(defaultMemberForSheet: MutableState<String>, value: String) {
    defaultMemberForSheet.value = value
}

private fun readShowPurchaseSheet(showPurchaseSheet: MutableState<Boolean>): Boolean {
    return showPurchaseSheet.value
}

private fun writeShowPurchaseSheet(showPurchaseSheet: MutableState<Boolean>, value: Boolean) {
    showPurchaseSheet.value = value
}

private fun readEditingPurchase(editingPurchase: MutableState<PurchaseItem?>): PurchaseItem? {
    return editingPurchase.value
}

private fun writeEditingPurchase(editingPurchase: MutableState<PurchaseItem?>, value: PurchaseItem?) {
    editingPurchase.value = value
}

private fun readCompletingNeed(completingNeed: MutableState<NeedItem?>): NeedItem? {
    return completingNeed.value
}

private fun writeCompletingNeed(completingNeed: MutableState<NeedItem?>, value: NeedItem?) {
    completingNeed.value = value
}

private fun readShowRoomDialog(showRoomDialog: MutableState<Boolean>): Boolean {
    return showRoomDialog.value
}

private fun writeShowRoomDialog(showRoomDialog: MutableState<Boolean>, value: Boolean) {
    showRoomDialog.value = value
}

private fun readEditingRoom(editingRoom: MutableState<HomeRoom?>): HomeRoom? {
    return editingRoom.value
}

private fun writeEditingRoom(editingRoom: MutableState<HomeRoom?>, value: HomeRoom?) {
    editingRoom.value = value
}

private fun readShowMemberDialog(showMemberDialog: MutableState<Boolean>): Boolean {
    return showMemberDialog.value
}

private fun writeShowMemberDialog(showMemberDialog: MutableState<Boolean>, value: Boolean) {
    showMemberDialog.value = value
}

private fun readEditingMember(editingMember: MutableState<FamilyMember?>): FamilyMember? {
    return editingMember.value
}

private fun writeEditingMember(editingMember: MutableState<FamilyMember?>, value: FamilyMember?) {
    editingMember.value = value
}

private fun readShowSettingsDialog(showSettingsDialog: MutableState<Boolean>): Boolean {
    return showSettingsDialog.value
}

private fun writeShowSettingsDialog(showSettingsDialog: MutableState<Boolean>, value: Boolean) {
    showSettingsDialog.value = value
}

private fun readShowJoinDialog(showJoinDialog: MutableState<Boolean>): Boolean {
    return showJoinDialog.value
}

private fun writeShowJoinDialog(showJoinDialog: MutableState<Boolean>, value: Boolean) {
    showJoinDialog.value = value
}
