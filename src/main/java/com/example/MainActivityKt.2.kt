package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.data.model.UiState
import com.example.ui.components.CompleteNeedDialog
import com.example.ui.components.HouseholdSettingsDialog
import com.example.ui.components.JoinHouseholdDialog
import com.example.ui.components.MemberFormDialog
import com.example.ui.components.NeedFormSheet
import com.example.ui.components.PurchaseFormSheet
import com.example.ui.components.RoomFormDialog
import com.example.ui.viewmodel.HouseholdViewModel
import com.google.firebase.auth.FirebaseUser

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainHouseholdApp(
    currentUser: FirebaseUser?,
    viewModel: HouseholdViewModel,
    onSignOut: () -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes on return.
    val screenState by viewModel.screenState.collectAsStateWithLifecycle()
    val statsSnapshot by viewModel.statsSnapshot.collectAsStateWithLifecycle()
    val selectedStatsPeriod by viewModel.selectedStatsPeriod.collectAsStateWithLifecycle()
    val statsOffset by viewModel.statsOffset.collectAsStateWithLifecycle()
    val isAdmin by viewModel.isAdmin.collectAsStateWithLifecycle()
    val allHouseholdsForAdmin by viewModel.allHouseholdsForAdmin.collectAsStateWithLifecycle()
    val isBusy by viewModel.isBusy.collectAsStateWithLifecycle()
    // Remembered so the same host, and any snackbar it is showing, persists across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composition, so its coroutines are cancelled when MainHouseholdApp leaves it.
    val uiScope = rememberCoroutineScope()

    // Keyed on Unit, this collects for the life of the composition. showSnackbar suspends until
    // the snackbar leaves, so messages show one at a time in arrival order.
    LaunchedEffect(Unit) {
        viewModel.feedback.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Tab and needs filters use rememberSaveable, so they survive configuration changes. The sheet
    // and dialog flags below use plain remember and reset.
    var currentTab by rememberSaveable { mutableStateOf(AppTab.HOME) }
    var needsRoomFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var needsMemberFilter by rememberSaveable { mutableStateOf<String?>(null) }
    // These flags and items are plain remember, so an open sheet or dialog closes after a
    // configuration change.
    var showNeedSheet by remember { mutableStateOf(false) }
    var editingNeed by remember { mutableStateOf<NeedItem?>(null) }
    var defaultRoomForSheet by remember { mutableStateOf<String?>(null) }
    var defaultMemberForSheet by remember { mutableStateOf<String?>(null) }
    var showPurchaseSheet by remember { mutableStateOf(false) }
    var editingPurchase by remember { mutableStateOf<PurchaseItem?>(null) }
    var completingNeed by remember { mutableStateOf<NeedItem?>(null) }
    var showRoomDialog by remember { mutableStateOf(false) }
    var editingRoom by remember { mutableStateOf<HomeRoom?>(null) }
    var showMemberDialog by remember { mutableStateOf(false) }
    var editingMember by remember { mutableStateOf<FamilyMember?>(null) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showJoinDialog by remember { mutableStateOf(false) }
    
    // Back is intercepted only away from HOME, where it returns to HOME; on HOME it falls through
    // to the default handling.
    BackHandler(enabled = currentTab != AppTab.HOME) {
        currentTab = AppTab.HOME
    }

    // The safe cast yields null for every state other than Success, which leaves bundle null as
    // well.
    val success = screenState as? UiState.Success
    val bundle = success?.data
    // Falls back to 0 while loading or on error, so the badge count is never null.
    val pendingNeedsCount = bundle?.overview?.pendingNeedsCount ?: 0

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        householdContent(
            bundle = bundle,
            currentTab = currentTab,
            viewModel = viewModel,
            onSignOut = onSignOut,
            isAdmin = isAdmin,
            pendingNeedsCount = pendingNeedsCount,
            snackbarHostState = snackbarHostState,
            editingPurchase = editingPurchase,
            defaultRoomForSheet = defaultRoomForSheet,
            defaultMemberForSheet = defaultMemberForSheet,
            showPurchaseSheet = showPurchaseSheet,
            editingNeed = editingNeed,
            showNeedSheet = showNeedSheet,
            needsRoomFilter = needsRoomFilter,
            needsMemberFilter = needsMemberFilter,
            currentUser = currentUser,
            uiScope = uiScope,
            screenState = screenState,
            completingNeed = completingNeed,
            showSettingsDialog = showSettingsDialog,
            statsSnapshot = statsSnapshot,
            statsOffset = statsOffset,
            allHouseholdsForAdmin = allHouseholdsForAdmin,
            isBusy = isBusy,
            showJoinDialog = showJoinDialog,
            editingRoom = editingRoom,
            showRoomDialog = showRoomDialog,
            editingMember = editingMember,
            showMemberDialog = showMemberDialog
        )
    }

    // Sheets and dialogs draw only while the state is Success. If the state changes, they vanish
    // but their flags stay set, so they reappear once data is back.
    if (bundle != null) {
        if (showNeedSheet) {
            // editingNeed seeds the form and is passed back as existingNeed on save. It is then
            // cleared so the next open starts empty.
            NeedFormSheet(
                initialNeed = editingNeed,
                rooms = bundle.rooms,
                members = bundle.members,
                currencyCode = bundle.household.currency,
                defaultRoomId = defaultRoomForSheet,
                defaultMemberId = defaultMemberForSheet,
                onDismiss = { showNeedSheet = false },
                onSave = { name, description, estimatedPrice, roomId, memberId, priority, recurringInterval, dueDate ->
                    viewModel.addOrUpdateNeed(
                        name = name,
                        description = description,
                        estimatedPrice = estimatedPrice,
                        roomId = roomId,
                        memberId = memberId,
                        priority = priority,
                        recurringInterval = recurringInterval,
                        dueDate = dueDate,
                        existingNeed = editingNeed
                    )
                    editingNeed = null
                    showNeedSheet = false
                }
            )
        }

        if (showPurchaseSheet) {
            // Same pattern as the need sheet: editingPurchase both seeds the form and is handed
            // back on save before being cleared.
            PurchaseFormSheet(
                initialPurchase = editingPurchase,
                rooms = bundle.rooms,
                members = bundle.members,
                currencyCode = bundle.household.currency,
                defaultRoomId = defaultRoomForSheet,
                defaultMemberId = defaultMemberForSheet,
                onDismiss = { showPurchaseSheet = false },
                onSave = { name, price, quantity, roomId, memberId, isRecurring, recurringInterval, purchaseDate ->
                    viewModel.addOrUpdatePurchase(
                        name = name,
                        price = price,
                        quantity = quantity,
                        roomId = roomId,
                        memberId = memberId,
                        isRecurring = isRecurring,
                        recurringInterval = recurringInterval,
                        date = purchaseDate,
                        existingPurchase = editingPurchase
                    )
                    editingPurchase = null
                    showPurchaseSheet = false
                }
            )
        }

        // A non-null completingNeed is itself the show flag. Setting it back to null closes the
        // dialog.
        completingNeed?.let { need ->
            CompleteNeedDialog(
                need = need,
                members = bundle.members,
                currencyCode = bundle.household.currency,
                onDismiss = { completingNeed = null },
                onConfirm = { actualPrice, buyer ->
                    viewModel.markNeedPurchased(need, actualPrice, System.currentTimeMillis(), buyer)
                    completingNeed = null
                }
            )
        }

        if (showRoomDialog) {
            // editingRoom is passed to the view model, then cleared together with the flag.
            RoomFormDialog(
                initialRoom = editingRoom,
                currencyCode = bundle.household.currency,
                onDismiss = { showRoomDialog = false },
                onSave = { name, description, budget, target ->
                    viewModel.addOrUpdateRoom(name, description, budget, target, editingRoom)
                    editingRoom = null
                    showRoomDialog = false
                }
            )
        }

        if (showMemberDialog) {
            // editingMember is passed to the view model, then cleared together with the flag.
            MemberFormDialog(
                initialMember = editingMember,
                currencyCode = bundle.household.currency,
                onDismiss = { showMemberDialog = false },
                onSave = { name, email, roleTitle, grandfatherTag, monthlyLimit ->
                    viewModel.addOrUpdateMember(name, email, roleTitle, grandfatherTag, monthlyLimit, editingMember)
                    editingMember = null
                    showMemberDialog = false
                }
            )
        }

        if (showSettingsDialog) {
            // No editing item here: the dialog always edits bundle.household, and saving only
            // hides it.
            HouseholdSettingsDialog(
                household = bundle.household,
                onDismiss = { showSettingsDialog = false },
                onSave = { name, currency, budget ->
                    viewModel.updateHouseholdSettings(name, currency, budget)
                    showSettingsDialog = false
                }
            )
        }

        if (showJoinDialog) {
            // The dialog closes as soon as the code is handed to the view model, without waiting
            // for the join result.
            JoinHouseholdDialog(
                onDismiss = { showJoinDialog = false },
                onConfirm = { code ->
                    viewModel.joinHouseholdByCode(code)
                    showJoinDialog = false
                }
            )
        }
    }
}
