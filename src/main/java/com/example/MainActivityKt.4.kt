package com.example

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.HouseholdScreenData
import com.example.ui.viewmodel.HouseholdViewModel
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

// Main household screen scaffold: top bar, bottom navigation bar on narrow
// screens, snackbar host, floating action button and content.
@Composable
private fun BoxWithConstraintsScope.MainHouseholdScaffold(
    bundle: HouseholdScreenData,
    currentTab: MutableState<AppTab>,
    viewModel: HouseholdViewModel,
    currentUser: FirebaseUser,
    onSignOut: () -> Unit,
    uiScope: CoroutineScope,
    isBusy: State<Boolean>,
    screenState: State<HouseholdUiState>,
    statsSnapshot: State<SpendingStatsSnapshot?>,
    statsOffset: State<Int>,
    allHouseholdsForAdmin: State<List<HouseholdEntity>>,
    pendingNeedsCount: Int,
    snackbarHostState: SnackbarHostState,
    editingPurchase: MutableState<PurchaseEntity?>,
    defaultRoomForSheet: MutableState<String?>,
    defaultMemberForSheet: MutableState<String?>,
    showPurchaseSheet: MutableState<Boolean>,
    editingNeed: MutableState<NeedRequestEntity?>,
    showNeedSheet: MutableState<Boolean>,
    completingNeed: MutableState<NeedRequestEntity?>,
    isAdmin: State<Boolean>,
    needsRoomFilter: MutableState<String?>,
    needsMemberFilter: MutableState<String?>,
    showJoinDialog: MutableState<Boolean>,
    showSettingsDialog: MutableState<Boolean>,
    editingRoom: MutableState<RoomEntity?>,
    showRoomDialog: MutableState<Boolean>,
    editingMember: MutableState<MemberEntity?>,
    showMemberDialog: MutableState<Boolean>,
) {
    // Screens at least 600dp wide show no bottom navigation bar
    val isWideScreen = maxWidth >= 600.dp
    // On the settings tab the title shows the household name rather than the tab title.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                ),
                title = {
                    Text(
                        text = if (currentTab.value == AppTab.SETTINGS) bundle.household.name else currentTab.value.title,
                        style = MaterialTheme.typography.headlineMedium
                    )
                },
                actions = {
                    if (currentTab.value == AppTab.SETTINGS) {
                        // Only admins see the invite button. It and sign out appear only on the
                        // settings tab.
                        if (isAdmin.value) {
                            TextButton(onClick = viewModel::createInviteCode) { Text("Create invite") }
                        }
                        // Sign out is offered to every member, not only to admins.
                        IconButton(onClick = onSignOut) {
                            Icon(Icons.Filled.ExitToApp, contentDescription = "Sign out")
                        }
                    }
                }
            )
        },
        bottomBar = {
            if (!isWideScreen) {
                // The bar takes only the navigation bar insets, while the Scaffold content uses
                // safeDrawing. On screens 600dp or wider this bar is not shown at all.
                NavigationBar(windowInsets = WindowInsets.navigationBars) {
                    // Each AppTab constant gets one item, in declaration order. The test tag uses
                    // the lowercased constant name, so NEEDS becomes "nav_tab_needs".
                    AppTab.values().forEach { tab ->
                        val selected = currentTab.value == tab
                        // Tapping an item writes currentTab, and the title, actions, FAB and
                        // content all read that same state.
                        NavigationBarItem(
                            selected = selected,
                            onClick = { currentTab.value = tab },
                            modifier = Modifier.testTag("nav_tab_${tab.name.lowercase()}"),
                            icon = {
                                if (tab == AppTab.NEEDS && pendingNeedsCount > 0) {
                                    // The badge appears only on the NEEDS tab and only for a
                                    // positive count, so a count of zero shows the plain icon.
                                    BadgedBox(
                                        badge = {
                                            Badge { Text(text = pendingNeedsCount.toString()) }
                                        }
                                    ) {
                                        // This icon must match the unbadged branch below, so a
                                        // change to one branch should also be made to the other.
                                        Icon(
                                            imageVector = if (selected) tab.selectedIcon else tab.unselectedIcon,
                                            contentDescription = tab.title
                                        )
                                    }
                                } else {
                                    // Selection swaps between the tab's selected and unselected
                                    // icons. The tab title doubles as the accessibility label.
                                    Icon(
                                        imageVector = if (selected) tab.selectedIcon else tab.unselectedIcon,
                                        contentDescription = tab.title
                                    )
                                }
                            },
                            label = { Text(tab.title, maxLines = 1) }
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (currentTab.value == AppTab.HOME) {
                // Clearing editingPurchase makes the sheet open as a new entry instead of reusing
                // the last edited purchase. Room and member default to the first entry of each
                // list, or null when that list is empty.
                FloatingActionButton(
                    onClick = {
                        editingPurchase.value = null
                        defaultRoomForSheet.value = bundle.rooms.firstOrNull()?.id
                        defaultMemberForSheet.value = bundle.members.firstOrNull()?.id
                        showPurchaseSheet.value = true
                    },
                    modifier = Modifier.testTag("fab_log_purchase"),
                    containerColor = SmartCoOpPrimary,
                    contentColor = Color.White
                ) {
                    Icon(Icons.Filled.Add, contentDescription = "Log purchase")
                }
            } else if (currentTab.value == AppTab.NEEDS) {
                // Clearing editingNeed first makes the sheet create a new need rather than edit
                // the one last opened.
                FloatingActionButton(
                    onClick = {
                        editingNeed.value = null
                        showNeedSheet.value = true
                    },
                    modifier = Modifier.testTag("fab_create_need"),
                    containerColor = SmartCoOpPrimary,
                    contentColor = Color.White
                ) {
                    Icon(Icons.Filled.Add, contentDescription = "Add need")
                }
            }
        }
        ,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        MainHouseholdContent(
            isWideScreen = isWideScreen,
            currentTab = currentTab,
            pendingNeedsCount = pendingNeedsCount,
            needsRoomFilter = needsRoomFilter,
            needsMemberFilter = needsMemberFilter,
            viewModel = viewModel,
            currentUser = currentUser,
            uiScope = uiScope,
            onSignOut = onSignOut,
            screenState = screenState,
            editingNeed = editingNeed,
            defaultRoomForSheet = defaultRoomForSheet,
            defaultMemberForSheet = defaultMemberForSheet,
            showNeedSheet = showNeedSheet,
            editingPurchase = editingPurchase,
            showPurchaseSheet = showPurchaseSheet,
            completingNeed = completingNeed,
            showSettingsDialog = showSettingsDialog,
            statsSnapshot = statsSnapshot,
            statsOffset = statsOffset,
            isAdmin = isAdmin,
            allHouseholdsForAdmin = allHouseholdsForAdmin,
            isBusy = isBusy,
            showJoinDialog = showJoinDialog,
            snackbarHostState = snackbarHostState,
            editingRoom = editingRoom,
            showRoomDialog = showRoomDialog,
            editingMember = editingMember,
            showMemberDialog = showMemberDialog,
            innerPadding = innerPadding,
        )
    }
}
