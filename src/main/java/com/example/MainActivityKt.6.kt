package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.data.model.StatsPeriod
import com.example.data.model.UiState
import com.example.i18n.tr
import com.example.ui.screens.HomeDashboardScreen
import com.example.ui.screens.NeedsChecklistScreen
import com.example.ui.screens.PurchasesLedgerScreen
import com.example.ui.screens.RoomsAndFamilyScreen
import com.example.ui.screens.StatisticsScreen
import com.example.ui.viewmodel.HouseholdScreenData
import com.example.ui.viewmodel.HouseholdViewModel
import com.example.ui.viewmodel.PeriodStatsSnapshot
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Everything this function reads or changes is passed in as state holders, so it keeps no state of
 * its own. Sheets and dialogs are requested by setting these holders. Deletes, reopen and
 * household changes go straight to the view model.
 */
@Composable
private fun mainHouseholdAppContent(
    isWideScreen: Boolean,
    currentTab: MutableState<AppTab>,
    pendingNeedsCount: Int,
    needsRoomFilter: MutableState<String?>,
    needsMemberFilter: MutableState<String?>,
    viewModel: HouseholdViewModel,
    currentUser: FirebaseUser?,
    uiScope: CoroutineScope,
    onSignOut: () -> Unit,
    screenState: State<UiState<HouseholdScreenData>>,
    editingNeed: MutableState<NeedItem?>,
    defaultRoomForSheet: MutableState<String?>,
    defaultMemberForSheet: MutableState<String?>,
    showNeedSheet: MutableState<Boolean>,
    editingPurchase: MutableState<PurchaseItem?>,
    showPurchaseSheet: MutableState<Boolean>,
    completingNeed: MutableState<NeedItem?>,
    showSettingsDialog: MutableState<Boolean>,
    statsSnapshot: State<PeriodStatsSnapshot>,
    statsOffset: State<Int>,
    isAdmin: State<Boolean>,
    allHouseholdsForAdmin: State<List<Household>>,
    isBusy: State<Boolean>,
    showJoinDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    editingRoom: MutableState<HomeRoom?>,
    showRoomDialog: MutableState<Boolean>,
    editingMember: MutableState<FamilyMember?>,
    showMemberDialog: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
    ) {
        // The rail is drawn only when isWideScreen is true. Otherwise this function shows no tab
        // switcher, and the content takes the full row.
        if (isWideScreen) {
            NavigationRail(modifier = Modifier.fillMaxHeight()) {
                Spacer(modifier = Modifier.height(12.dp))
                // The rail lists tabs in AppTab declaration order. Each tab's test tag comes from
                // its enum name, e.g. NEEDS gives "rail_tab_needs".
                AppTab.entries.forEach { tab ->
                    val selected = currentTab.value == tab
                    NavigationRailItem(
                        selected = selected,
                        onClick = { currentTab.value = tab },
                        icon = {
                            if (tab == AppTab.NEEDS && pendingNeedsCount > 0) {
                                // Only the Needs tab gets a badge, and only when the pending count
                                // is above zero. A count of 0 shows the plain icon with no empty
                                // badge.
                                BadgedBox(
                                    badge = { Badge { Text(pendingNeedsCount.toString()) } },
                                    content = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = tab.title) },
                                )
                            } else {
                                Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = tab.title)
                            }
                        },
                        label = { Text(tab.title) },
                        modifier = Modifier.testTag("rail_tab_${tab.name.lowercase()}"),
                    )
                }
            }
        }

        // weight(1f) gives this box all the width the rail leaves. TopCenter keeps the capped
        // inner box centred horizontally.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Content stops growing at 1120dp. On wider windows the extra space is split evenly on
            // both sides by the outer box, and on narrower ones the content fills the width.
            Box(
                modifier = Modifier
                    .widthIn(max = 1120.dp)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
            // The tabs render only once the data has loaded. While loading or after an error,
            // every tab shows the same spinner or retry view, whichever tab is selected.
            when (val state = screenState.value) {
                UiState.Loading -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(tr("جاري تحميل بيانات منزلك...", "Loading your home data..."), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                is UiState.Error -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(state.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
                        Spacer(modifier = Modifier.height(12.dp))
                        // Retry reruns the view model's bootstrap rather than reloading only the
                        // current tab.
                        Button(onClick = { viewModel.retryBootstrap() }) { Text(retryLabel()) }
                    }
                }
                is UiState.Success -> {
                    val data = state.data
                    // Only one Needs filter is active at a time. Choosing a room clears the member
                    // filter, choosing a member clears the room filter, and "all" clears both
                    // before switching to the Needs tab.
                    when (currentTab.value) {
                        AppTab.HOME -> {
                            // The add callbacks set the editing item to null so the sheet opens as
                            // a new entry. The need and purchase sheets share the same default
                            // room and member holders, so each open overwrites what the other
                            // left.
                            HomeDashboardScreen(
                                data = data,
                                isWideScreen = isWideScreen,
                                onAddNeed = { roomId, memberId ->
                                    editingNeed.value = null
                                    defaultRoomForSheet.value = roomId
                                    defaultMemberForSheet.value = memberId
                                    showNeedSheet.value = true
                                },
                                onAddPurchase = { roomId, memberId ->
                                    editingPurchase.value = null
                                    defaultRoomForSheet.value = roomId
                                    defaultMemberForSheet.value = memberId
                                    showPurchaseSheet.value = true
                                },
                                onNeedCompleted = { completingNeed.value = it },
                                onNeedsRoom = {
                                    needsRoomFilter.value = it
                                    needsMemberFilter.value = null
                                    currentTab.value = AppTab.NEEDS
                                },
                                onNeedsMember = {
                                    needsMemberFilter.value = it
                                    needsRoomFilter.value = null
                                    currentTab.value = AppTab.NEEDS
                                },
                                onNeedsAll = {
                                    needsRoomFilter.value = null
                                    needsMemberFilter.value = null
                                    currentTab.value = AppTab.NEEDS
                                },
                                onStats = { currentTab.value = AppTab.STATS },
                                onOpenSettings = { showSettingsDialog.value = true },
                            )
                        }
                        AppTab.NEEDS -> {
                            // A new need takes the active filters as its default room and member.
                            // Editing sets only the item and leaves the defaults as they were.
                            NeedsChecklistScreen(
                                data = data,
                                roomFilter = needsRoomFilter.value,
                                memberFilter = needsMemberFilter.value,
                                onNewNeed = {
                                    editingNeed.value = null
                                    defaultRoomForSheet.value = needsRoomFilter.value
                                    defaultMemberForSheet.value = needsMemberFilter.value
                                    showNeedSheet.value = true
                                },
                                onClearFilters = {
                                    needsRoomFilter.value = null
                                    needsMemberFilter.value = null
                                },
                                onEditNeed = {
                                    editingNeed.value = it
                                    showNeedSheet.value = true
                                },
                                onCompleteNeed = { completingNeed.value = it },
                                onReopenNeed = { viewModel.reopenNeed(it.id) },
                                onDeleteNeed = { viewModel.deleteNeed(it.id) },
                            )
                        }
                        AppTab.PURCHASES -> {
                            // A new purchase from the ledger clears both defaults, so a room or
                            // member chosen earlier from Home or the Needs filters does not carry
                            // into it.
                            PurchasesLedgerScreen(
                                data = data,
                                onNewPurchase = {
                                    editingPurchase.value = null
                                    defaultRoomForSheet.value = null
                                    defaultMemberForSheet.value = null
                                    showPurchaseSheet.value = true
                                },
                                onEditPurchase = {
                                    editingPurchase.value = it
                                    showPurchaseSheet.value = true
                                },
                                onDeletePurchase = { viewModel.deletePurchase(it.id) },
                            )
                        }
                        // Statistics come from the view model's snapshot and offset rather than
                        // from data. Only the currency is read from the loaded household. Period
                        // and offset changes go back to the view model instead of to local state.
                        AppTab.STATS -> {
                            StatisticsScreen(
                                snapshot = statsSnapshot.value,
                                currency = data.household.currency,
                                offset = statsOffset.value,
                                isWideScreen = isWideScreen,
                                onPeriodSelected = { period: StatsPeriod -> viewModel.selectStatsPeriod(period) },
                                onShiftOffset = { viewModel.shiftStatsOffset(it) },
                            )
                        }
                        // showSnackbar is a suspend call that waits until the snackbar is
                        // dismissed. It is launched on uiScope so the callback returns at once.
                        // Each message starts its own coroutine.
                        AppTab.FAMILY -> {
                            RoomsAndFamilyScreen(
                                data = data,
                                email = currentUser?.email,
                                guestMode = viewModel.isGuestMode(),
                                isAdmin = isAdmin.value,
                                households = allHouseholdsForAdmin.value,
                                busy = isBusy.value,
                                onSwitchHousehold = { viewModel.switchHousehold(it) },
                                onPopulateSample = { viewModel.populateAdminSampleData() },
                                onResetGuest = { viewModel.resetGuestDemoData() },
                                onOpenSettings = { showSettingsDialog.value = true },
                                onOpenJoin = { showJoinDialog.value = true },
                                onMessage = { message -> uiScope.launch { snackbarHostState.showSnackbar(message) } },
                                onAddRoom = { editingRoom.value = null; showRoomDialog.value = true },
                                onEditRoom = { editingRoom.value = it; showRoomDialog.value = true },
                                onDeleteRoom = { viewModel.deleteRoom(it.id) },
                                onAddMember = { editingMember.value = null; showMemberDialog.value = true },
                                onEditMember = { editingMember.value = it; showMemberDialog.value = true },
                                onDeleteMember = { viewModel.deleteMember(it.id) },
                                onSignOut = onSignOut,
                            )
                        }
                    }
                }
            }
            }
        }
    }
}
