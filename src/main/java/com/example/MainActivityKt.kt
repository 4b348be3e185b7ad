/*
 * Decides, from the Firebase sign-in state, whether to show a session-check spinner, the sign-in
 * screen or the household app, and then lays out that app with its tabs, sheets and dialogs.
 * AppContent collects the auth user, runs one automatic sign-in attempt, and builds one
 * HouseholdViewModel per user id, with a single shared key for guests. MainHouseholdApp collects
 * the view model's flows and owns all UI state: the current tab, the Needs filters, and the flags
 * and edit targets that open each form. It passes these MutableState holders down to the scaffold,
 * the FAB and the tab screens, whose callbacks write them, and then draws every form whose flag is
 * set. The save helpers at the end turn a form's fields plus the held edit target into one view
 * model call and then close the form.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.auth.attemptAutoSignIn
import com.example.data.auth.authStateFlow
import com.example.data.auth.signOutUser
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.data.model.StatsPeriod
import com.example.data.model.UiState
import com.example.data.model.WorldCurrenciesCatalog
import com.example.data.repository.HouseholdRepository
import com.example.i18n.LanguageSwitcher
import com.example.i18n.tr
import com.example.ui.components.CompleteNeedDialog
import com.example.ui.components.HouseholdSettingsDialog
import com.example.ui.components.JoinHouseholdDialog
import com.example.ui.components.MemberFormDialog
import com.example.ui.components.NeedFormSheet
import com.example.ui.components.PurchaseFormSheet
import com.example.ui.components.RoomFormDialog
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.HomeDashboardScreen
import com.example.ui.screens.NeedsChecklistScreen
import com.example.ui.screens.PurchasesLedgerScreen
import com.example.ui.screens.RoomsAndFamilyScreen
import com.example.ui.screens.StatisticsScreen
import com.example.ui.viewmodel.HouseholdScreenData
import com.example.ui.viewmodel.HouseholdViewModel
import com.example.ui.viewmodel.PeriodStatsSnapshot
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root composable for the signed-in, signed-out and guest cases. Two flags work with the current
 * user to pick a branch: isCheckingAutoSignIn holds the spinner until the automatic sign-in
 * attempt reports back, and isGuestPreviewMode lets a person without an account into the app. For
 * example, with no user, the check finished and guest mode off, the auth screen shows. Tapping
 * guest flips the flag, and the same when block then falls to the app branch with the guest key.
 */
@Composable
fun AppContent() {
    val context = LocalContext.current
    // Composition-bound scope handed to attemptAutoSignIn and signOutUser; it is cancelled when
    // AppContent leaves the composition.
    val scope = rememberCoroutineScope()
    // Remembered per context, so one CredentialManager instance is reused across recompositions
    // and shared by the automatic sign-in attempt and by signOutUser.
    val credentialManager = remember(context) { CredentialManager.create(context) }

    // Seeded with the user Firebase already holds, so a returning user sees the app on the first
    // frame instead of a brief auth screen before authStateFlow emits.
    val authState by Firebase.auth.authStateFlow().collectAsStateWithLifecycle(
        initialValue = Firebase.auth.currentUser
    )
    val currentUser = authState
    // Starts true only when there is no cached user, so the spinner shows only while a silent
    // sign-in might still succeed. It uses plain remember, not rememberSaveable, so after activity
    // recreation it is computed again from the current user.
    var isCheckingAutoSignIn by remember { androidx.compose.runtime.mutableStateOf(Firebase.auth.currentUser == null) }
    // Saveable, so a guest preview survives rotation and recreation instead of dropping back to
    // the auth screen.
    var isGuestPreviewMode by rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }

    // Auto sign-in trigger
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time AppContent enters composition. Both the
        // completion callback and the error callback clear the flag. Without that, the spinner
        // branch would stay up whenever no user is found.
        if (Firebase.auth.currentUser == null) {
            attemptAutoSignIn(
                context = context,
                credentialManager = credentialManager,
                scope = scope,
                onComplete = { isCheckingAutoSignIn = false },
                onError = { isCheckingAutoSignIn = false }
            )
        } else {
            // A user already exists, so no silent attempt is made and the check counts as
            // finished.
            isCheckingAutoSignIn = false
        }
    }

    // When a real user appears, guest preview is switched off. Signing out later then leads to the
    // auth screen rather than straight back into the guest app.
    LaunchedEffect(currentUser) {
        if (currentUser != null) {
            isGuestPreviewMode = false
        }
    }

    // The when below fills this box with one of three states. The language switcher is drawn
    // afterwards in the same box, so it sits on top of whichever state is showing.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Branch order matters. The spinner is tested first, so it wins even when guest mode is
        // on. Any non-null user skips both earlier branches and goes to the app.
        when {
            // Show a loading state while attempting automatic sign-in session validation
            currentUser == null && isCheckingAutoSignIn -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.foundation.layout.Column(
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        androidx.compose.material3.CircularProgressIndicator()
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))
                        // Passes both an Arabic and an English text to tr, as every label in this
                        // file does.
                        androidx.compose.material3.Text(
                            tr("جاري التحقق من الجلسة...", "Verifying session..."),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            // Display Bilingual Authentication
            currentUser == null && !isGuestPreviewMode -> {
                // onSignedIn only clears the check flag. The app branch is reached once authState
                // reports the new user.
                AuthScreen(
                    onSignedIn = { isCheckingAutoSignIn = false },
                    onGuest = { isGuestPreviewMode = true }
                )
            }

            // Display Main Home App Features
            else -> {
                // All guest sessions use this one fixed key, so they map to the same view model
                // and the same composition key.
                val uid = currentUser?.uid ?: "guest_preview"
                // key(uid) discards every remembered and saveable value under it when the user
                // changes, so the tab, the filters and any open forms from one account never carry
                // over to the next.
                key(uid) {
                    // One view model per user, built against the configured Firestore database
                    val viewModel: HouseholdViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
                        key = uid,
                        factory = viewModelFactory {
                            // The initializer runs only when the store holds no view model under
                            // this key yet. Because the key is the uid, the currentUser captured
                            // here belongs to that uid.
                            initializer {
                                // The CreationExtras supplied by the default view model owner
                                // carry the Application. If they do not, checkNotNull throws
                                // IllegalStateException with this message.
                                val app = checkNotNull(this[androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
                                    "APPLICATION_KEY missing from CreationExtras"
                                }
                                // The database id comes from a string resource and selects a named
                                // Firestore database instead of the default one.
                                val dbIdStr = app.getString(com.example.R.string.firestore_database_id)
                                val customDb = com.google.firebase.firestore.FirebaseFirestore.getInstance(dbIdStr)
                                // The detected symbol is used twice: as the repository's default
                                // currency and as a separate argument to the view model.
                                val detectedCurrencySymbol = WorldCurrenciesCatalog.detectDeviceCountryCurrency(app).symbol
                                // currentUser is null in guest preview, so in that case the view
                                // model is built without a Firebase user.
                                HouseholdViewModel(
                                    HouseholdRepository(customDb, defaultCurrency = detectedCurrencySymbol),
                                    currentUser,
                                    detectedCurrencySymbol
                                )
                            }
                        }
                    )

                    // onSignOut is shared by the top bar guest badge and the Family tab. The path
                    // it takes depends on whether a Firebase user exists.
                    MainHouseholdApp(
                        currentUser = currentUser,
                        viewModel = viewModel,
                        onSignOut = {
                            if (currentUser == null) {
                                isGuestPreviewMode = false // Exit local guest preview session back to Login screen
                            } else {
                                // Real accounts go through signOutUser. After the auth state turns
                                // null, the app branch leaves the composition and the auth screen
                                // shows, because the effect above has already cleared guest mode.
                                signOutUser(credentialManager, scope)
                            }
                        }
                    )
                }
            }
        }

        // Floating overlay language switcher anchored to the top-start corner
        LanguageSwitcher(
            modifier = Modifier
                .align(Alignment.TopStart)
                .safeDrawingPadding()
                .padding(8.dp)
        )
    }
}

/**
 * Holds the household app's UI state and connects it to the view model. The view model flows are
 * kept as State objects rather than read here, so each value is read by the composable that uses
 * it. The form flags and edit targets are MutableState holders that child callbacks write. Forms
 * are drawn after the scaffold, and only once data has loaded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainHouseholdApp(
    currentUser: FirebaseUser?,
    viewModel: HouseholdViewModel,
    onSignOut: () -> Unit
) {
    val screenState = viewModel.screenState.collectAsStateWithLifecycle()
    val statsSnapshot = viewModel.statsSnapshot.collectAsStateWithLifecycle()
    val selectedStatsPeriod = viewModel.selectedStatsPeriod.collectAsStateWithLifecycle()
    val statsOffset = viewModel.statsOffset.collectAsStateWithLifecycle()
    val isAdmin = viewModel.isAdmin.collectAsStateWithLifecycle()
    val allHouseholdsForAdmin = viewModel.allHouseholdsForAdmin.collectAsStateWithLifecycle()
    val isBusy = viewModel.isBusy.collectAsStateWithLifecycle()
    // One snackbar host serves both view model feedback and messages from the Family screen.
    // uiScope lets non-suspending callbacks show snackbars.
    val snackbarHostState = remember { SnackbarHostState() }
    val uiScope = rememberCoroutineScope()

    // showSnackbar suspends until the snackbar is dismissed, so feedback messages appear one after
    // another in arrival order. The next message is not collected until the current snackbar goes
    // away.
    LaunchedEffect(Unit) {
        viewModel.feedback.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // The tab and the Needs filters use rememberSaveable and survive rotation. The sheet and
    // dialog flags below use plain remember, so an open form closes when the activity is
    // recreated.
    val currentTab = rememberSaveable { mutableStateOf(AppTab.HOME) }
    val needsRoomFilter = rememberSaveable { mutableStateOf<String?>(null) }
    val needsMemberFilter = rememberSaveable { mutableStateOf<String?>(null) }
    // Each form has a show flag and, where it can edit, an edit target. A null target means the
    // form creates a new item; a value means it edits that item.
    val showNeedSheet = remember { mutableStateOf(false) }
    val editingNeed = remember { mutableStateOf<NeedItem?>(null) }
    // These preset the room and member of a new need or purchase. Both sheets read the same pair,
    // so each add path sets or clears them before raising its flag.
    val defaultRoomForSheet = remember { mutableStateOf<String?>(null) }
    val defaultMemberForSheet = remember { mutableStateOf<String?>(null) }
    val showPurchaseSheet = remember { mutableStateOf(false) }
    val editingPurchase = remember { mutableStateOf<PurchaseItem?>(null) }
    // A non-null completingNeed opens the mark-as-purchased dialog for that need.
    val completingNeed = remember { mutableStateOf<NeedItem?>(null) }
    val showRoomDialog = remember { mutableStateOf(false) }
    val editingRoom = remember { mutableStateOf<HomeRoom?>(null) }
    val showMemberDialog = remember { mutableStateOf(false) }
    val editingMember = remember { mutableStateOf<FamilyMember?>(null) }
    val showSettingsDialog = remember { mutableStateOf(false) }
    val showJoinDialog = remember { mutableStateOf(false) }
    
    // Back returns to Home from any other tab. On Home the handler is disabled, so the back press
    // passes on to the next handler.
    BackHandler(enabled = readCurrentTab(currentTab) != AppTab.HOME) {
        writeCurrentTab(currentTab, AppTab.HOME)
    }

    // Only a successful load carries data. While loading, or after an error, bundle is null, which
    // hides the FAB and every form below and makes the badge count 0.
    val bundle = (readScreenState(screenState) as? UiState.Success)?.data
    // Badge count for the Needs tab. For example, 3 pending needs show a badge of 3, while a count
    // of 0, or no data, shows the plain icon.
    val pendingNeedsCount = bundle?.overview?.pendingNeedsCount ?: 0

    // BoxWithConstraints gives the scaffold its maxWidth, which decides between the bottom bar and
    // the navigation rail.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        MainHouseholdScaffold(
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

    // Forms need the rooms, the members and the household currency from the loaded bundle, so none
    // can open before data arrives. A flag left set while data is missing takes effect once data
    // returns.
    if (bundle != null) {
        // Order inside onSave matters. onSaveNeed reads editingNeed to choose between update and
        // create, so clearing it first would turn every edit into a new need.
        if (readShowNeedSheet(showNeedSheet)) {
            // editingNeed seeds the form and tells onSaveNeed which need to update. It is then
            // cleared so the next open starts empty.
            NeedFormSheet(
                initialNeed = readEditingNeed(editingNeed),
                rooms = bundle.rooms,
                members = bundle.members,
                currencyCode = bundle.household.currency,
                defaultRoomId = readDefaultRoomForSheet(defaultRoomForSheet),
                defaultMemberId = readDefaultMemberForSheet(defaultMemberForSheet),
                onDismiss = { writeShowNeedSheet(showNeedSheet, false) },
                onSave = { title, qty, estPrice, room, member, cat, prio, note ->
                    onSaveNeed(viewModel, editingNeed, showNeedSheet, title, qty, estPrice, room, member, cat, prio, note)
                    writeEditingNeed(editingNeed, null)
                }
            )
        }

        // Dismissing leaves editingPurchase set. Each add path writes null before raising the
        // flag, and each edit path writes its new target, so a stale value is never shown.
        if (readShowPurchaseSheet(showPurchaseSheet)) {
            // Same pattern as the need sheet: editingPurchase both seeds the form and selects the
            // purchase to update before being cleared.
            PurchaseFormSheet(
                initialPurchase = readEditingPurchase(editingPurchase),
                rooms = bundle.rooms,
                members = bundle.members,
                currencyCode = bundle.household.currency,
                defaultRoomId = readDefaultRoomForSheet(defaultRoomForSheet),
                defaultMemberId = readDefaultMemberForSheet(defaultMemberForSheet),
                onDismiss = { writeShowPurchaseSheet(showPurchaseSheet, false) },
                onSave = { title, price, qty, room, member, cat, millis, note ->
                    onSavePurchase(viewModel, editingPurchase, showPurchaseSheet, title, price, qty, room, member, cat, millis, note)
                    writeEditingPurchase(editingPurchase, null)
                }
            )
        }

        // The need is captured in the confirm callback. The purchase time is read from the clock
        // when the user confirms, not when the dialog opened.
        readCompletingNeed(completingNeed)?.let { need ->
            CompleteNeedDialog(
                need = need,
                members = bundle.members,
                currencyCode = bundle.household.currency,
                onDismiss = { writeCompletingNeed(completingNeed, null) },
                onConfirm = { actualPrice, buyer ->
                    viewModel.markNeedPurchased(need, actualPrice, System.currentTimeMillis(), buyer)
                    writeCompletingNeed(completingNeed, null)
                }
            )
        }

        // As with the sheets, onSaveRoom reads the room id from editingRoom before it is cleared.
        // A null target saves a new room.
        if (readShowRoomDialog(showRoomDialog)) {
            RoomFormDialog(
                initialRoom = readEditingRoom(editingRoom),
                currencyCode = bundle.household.currency,
                onDismiss = { writeShowRoomDialog(showRoomDialog, false) },
                onSave = { name, iconKey, colorHex, budget ->
                    onSaveRoom(viewModel, editingRoom, showRoomDialog, name, iconKey, colorHex, budget)
                    writeEditingRoom(editingRoom, null)
                }
            )
        }

        // Same order for members: onSaveMember reads the member id before editingMember is
        // cleared.
        if (readShowMemberDialog(showMemberDialog)) {
            MemberFormDialog(
                initialMember = readEditingMember(editingMember),
                currencyCode = bundle.household.currency,
                onDismiss = { writeShowMemberDialog(showMemberDialog, false) },
                onSave = { name, role, avatarKey, colorHex, allowance ->
                    onSaveMember(viewModel, editingMember, showMemberDialog, name, role, avatarKey, colorHex, allowance)
                    writeEditingMember(editingMember, null)
                }
            )
        }

        // Settings are written straight through the view model. There is no edit target, because
        // the dialog edits the loaded household.
        if (readShowSettingsDialog(showSettingsDialog)) {
            HouseholdSettingsDialog(
                household = bundle.household,
                onDismiss = { writeShowSettingsDialog(showSettingsDialog, false) },
                onSave = { name, currency, budget ->
                    viewModel.updateHouseholdSettings(name, currency, budget)
                    writeShowSettingsDialog(showSettingsDialog, false)
                }
            )
        }

        // The entered code goes to joinHouseholdByCode, and the dialog closes as soon as that call
        // returns.
        if (readShowJoinDialog(showJoinDialog)) {
            JoinHouseholdDialog(
                onDismiss = { writeShowJoinDialog(showJoinDialog, false) },
                onConfirm = { code ->
                    viewModel.joinHouseholdByCode(code)
                    writeShowJoinDialog(showJoinDialog, false)
                }
            )
        }
    }
}

// Small helpers that read and write the delegated state values used by the main household app.

private fun readScreenState(screenState: State<UiState<HouseholdScreenData>>): UiState<HouseholdScreenData> {
    return screenState.value
}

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

private fun readIsBusy(isBusy: State<Boolean>): Boolean {
    return isBusy.value
}

/**
 * The tab wrappers are also used by the back handler, the FAB, the title and the admin badge. Like
 * the other wrappers here, they only touch .value.
 */
private fun readCurrentTab(currentTab: MutableState<AppTab>): AppTab {
    return currentTab.value
}

private fun writeCurrentTab(currentTab: MutableState<AppTab>, tab: AppTab) {
    currentTab.value = tab
}

private fun readNeedsRoomFilter(needsRoomFilter: MutableState<String?>): String? {
    return needsRoomFilter.value
}

private fun writeNeedsRoomFilter(needsRoomFilter: MutableState<String?>, value: String?) {
    needsRoomFilter.value = value
}

private fun readNeedsMemberFilter(needsMemberFilter: MutableState<String?>): String? {
    return needsMemberFilter.value
}

private fun writeNeedsMemberFilter(needsMemberFilter: MutableState<String?>, value: String?) {
    needsMemberFilter.value = value
}

/**
 * Writing true to a show flag opens the matching form in MainHouseholdApp on the next
 * recomposition; writing false closes it.
 */
private fun readShowNeedSheet(showNeedSheet: MutableState<Boolean>): Boolean {
    return showNeedSheet.value
}

private fun writeShowNeedSheet(showNeedSheet: MutableState<Boolean>, value: Boolean) {
    showNeedSheet.value = value
}

/**
 * An edit target written here seeds the matching form. In onSaveNeed it decides whether an
 * existing need is updated.
 */
private fun readEditingNeed(editingNeed: MutableState<NeedItem?>): NeedItem? {
    return editingNeed.value
}

private fun writeEditingNeed(editingNeed: MutableState<NeedItem?>, value: NeedItem?) {
    editingNeed.value = value
}

private fun readDefaultRoomForSheet(defaultRoomForSheet: MutableState<String?>): String? {
    return defaultRoomForSheet.value
}

private fun writeDefaultRoomForSheet(defaultRoomForSheet: MutableState<String?>, value: String?) {
    defaultRoomForSheet.value = value
}

private fun readDefaultMemberForSheet(defaultMemberForSheet: MutableState<String?>): String? {
    return defaultMemberForSheet.value
}

private fun writeDefaultMemberForSheet(defaultMemberForSheet: MutableState<String?>, value: String?) {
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

// Main household screen scaffold: top bar, bottom navigation bar on narrow
// screens, snackbar host, floating action button and content.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxWithConstraintsScope.MainHouseholdScaffold(
    bundle: HouseholdScreenData?,
    currentTab: MutableState<AppTab>,
    viewModel: HouseholdViewModel,
    currentUser: FirebaseUser?,
    onSignOut: () -> Unit,
    uiScope: CoroutineScope,
    isBusy: State<Boolean>,
    screenState: State<UiState<HouseholdScreenData>>,
    statsSnapshot: State<PeriodStatsSnapshot>,
    statsOffset: State<Int>,
    allHouseholdsForAdmin: State<List<Household>>,
    pendingNeedsCount: Int,
    snackbarHostState: SnackbarHostState,
    editingPurchase: MutableState<PurchaseItem?>,
    defaultRoomForSheet: MutableState<String?>,
    defaultMemberForSheet: MutableState<String?>,
    showPurchaseSheet: MutableState<Boolean>,
    editingNeed: MutableState<NeedItem?>,
    showNeedSheet: MutableState<Boolean>,
    completingNeed: MutableState<NeedItem?>,
    isAdmin: State<Boolean>,
    needsRoomFilter: MutableState<String?>,
    needsMemberFilter: MutableState<String?>,
    showJoinDialog: MutableState<Boolean>,
    showSettingsDialog: MutableState<Boolean>,
    editingRoom: MutableState<HomeRoom?>,
    showRoomDialog: MutableState<Boolean>,
    editingMember: MutableState<FamilyMember?>,
    showMemberDialog: MutableState<Boolean>,
) {
    // Screens at least 600dp wide show no bottom navigation bar
    val isWideScreen = maxWidth >= 600.dp
    // The scaffold passes innerPadding that already includes the safe-drawing insets. The content
    // row pads by that value instead of applying the insets again.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                ),
                title = { topBarTitle(bundle, currentTab) },
                actions = { topBarActions(viewModel, onSignOut, currentTab, isAdmin) }
            )
        },
        bottomBar = {
            if (!isWideScreen) {
                // The bar pads its items by the navigation bar insets, so the items stay clear of
                // the system navigation area.
                NavigationBar(windowInsets = WindowInsets.navigationBars) {
                    // One item per AppTab, in declaration order. Tapping writes the tab straight
                    // into currentTab, which switches both the content and the title.
                    AppTab.values().forEach { tab ->
                        val selected = currentTab.value == tab
                        // The test tag is built from the lowercased enum name; for example,
                        // AppTab.NEEDS gives nav_tab_needs.
                        NavigationBarItem(
                            selected = selected,
                            onClick = { currentTab.value = tab },
                            modifier = Modifier.testTag("nav_tab_${tab.name.lowercase()}"),
                            icon = {
                                if (tab == AppTab.NEEDS && pendingNeedsCount > 0) {
                                    // Only the Needs tab gets a badge, and only when the count is
                                    // positive. The icon inside matches the unbadged branch.
                                    BadgedBox(
                                        badge = {
                                            Badge { Text(text = pendingNeedsCount.toString()) }
                                        }
                                    ) {
                                        Icon(
                                            imageVector = if (selected) tab.selectedIcon else tab.unselectedIcon,
                                            contentDescription = tab.title
                                        )
                                    }
                                } else {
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
            MainFab(
                bundle, currentTab, editingPurchase, defaultRoomForSheet, defaultMemberForSheet,
                showPurchaseSheet, editingNeed, showNeedSheet
            )
        }
        ,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        mainHouseholdAppContent(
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

/**
 * Emits nothing until data has loaded, because the sheets it opens need the bundle. Each click
 * clears the edit target and both preset ids before raising a show flag. A sheet therefore opens
 * empty even after an edit or a dashboard shortcut has left values behind.
 */
@Composable
private fun MainFab(
    bundle: HouseholdScreenData?,
    currentTab: MutableState<AppTab>,
    editingPurchase: MutableState<PurchaseItem?>,
    defaultRoomForSheet: MutableState<String?>,
    defaultMemberForSheet: MutableState<String?>,
    showPurchaseSheet: MutableState<Boolean>,
    editingNeed: MutableState<NeedItem?>,
    showNeedSheet: MutableState<Boolean>
) {
    if (bundle == null) return
    // The FAB only appears on tabs that can add needs or purchases.
    if (readCurrentTab(currentTab) !in listOf(AppTab.HOME, AppTab.NEEDS, AppTab.PURCHASES)) return
    FloatingActionButton(
        modifier = Modifier.testTag("main_fab"),
        onClick = {
            // Purchases tab opens a fresh purchase sheet; the other tabs open a fresh need sheet.
            if (readCurrentTab(currentTab) == AppTab.PURCHASES) {
                writeEditingPurchase(editingPurchase, null)
                writeDefaultRoomForSheet(defaultRoomForSheet, null)
                writeDefaultMemberForSheet(defaultMemberForSheet, null)
                writeShowPurchaseSheet(showPurchaseSheet, true)
            } else {
                writeEditingNeed(editingNeed, null)
                writeDefaultRoomForSheet(defaultRoomForSheet, null)
                writeDefaultMemberForSheet(defaultMemberForSheet, null)
                writeShowNeedSheet(showNeedSheet, true)
            }
        },
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    ) {
        // The content description follows the tab in the same way the click does, so screen
        // readers announce the action the button will take.
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = tr(
                if (readCurrentTab(currentTab) == AppTab.PURCHASES) "تسجيل مشترى" else "إضافة احتياج",
                if (readCurrentTab(currentTab) == AppTab.PURCHASES) "Buyer registration" else "Add a need"
            )
        )
    }
}

/**
 * Home shows the household name, or a fixed app name when no data has loaded; the other tabs show
 * their own title. Long text is cut to one line with an ellipsis.
 */
@Composable
private fun topBarTitle(
    bundle: HouseholdScreenData?,
    currentTab: MutableState<AppTab>
) {
    Text(
        text = if (readCurrentTab(currentTab) == AppTab.HOME) bundle?.household?.name ?: "Housivo"
        else readCurrentTab(currentTab).title,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Shows at most one badge, and guest mode takes precedence. The guest badge calls onSignOut, which
 * for a session without a Firebase user returns to the auth screen. Otherwise, an admin gets a
 * badge that jumps to the Family tab, where RoomsAndFamilyScreen receives the admin household
 * list. Everyone else gets no action.
 */
@Composable
private fun RowScope.topBarActions(
    viewModel: HouseholdViewModel,
    onSignOut: () -> Unit,
    currentTab: MutableState<AppTab>,
    isAdminState: State<Boolean>
) {
    if (viewModel.isGuestMode) {
        Surface(
            onClick = onSignOut,
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
            modifier = Modifier.padding(end = 10.dp).testTag("top_bar_guest_signin_badge"),
            content = {
                Text(
                    text = tr("تسجيل الدخول", "Sign in"),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        )
    } else if (readIsAdmin(isAdminState)) {
        Surface(
            onClick = { writeCurrentTab(currentTab, AppTab.FAMILY) },
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
            modifier = Modifier.padding(end = 10.dp).testTag("top_bar_admin_badge"),
            content = {
                Text(
                    text = tr("مشرف", "Admin"),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        )
    }
}

/**
 * Places the navigation rail on wide screens, with the tab content beside it, and switches first
 * on screenState and then on the tab. The callbacks here only write the state holders owned by
 * MainHouseholdApp or call the view model; no form is drawn here.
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
    // padding(innerPadding) keeps the rail and the content clear of the top bar, the bottom bar
    // and the system insets reported by the scaffold.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
    ) {
        // The rail replaces the bottom bar on wide screens, so exactly one of the two is shown at
        // any width.
        if (isWideScreen) {
            NavigationRail(modifier = Modifier.fillMaxHeight()) {
                Spacer(modifier = Modifier.height(12.dp))
                // Same tabs, selection and badge rule as the bottom bar, with a rail_tab_ test tag
                // prefix; for example, AppTab.STATS gives rail_tab_stats.
                AppTab.entries.forEach { tab ->
                    val selected = currentTab.value == tab
                    NavigationRailItem(
                        selected = selected,
                        onClick = { currentTab.value = tab },
                        icon = {
                            if (tab == AppTab.NEEDS && pendingNeedsCount > 0) {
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

        // weight(1f) gives the content all the width the rail leaves.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Caps the content at 1120dp, and the outer TopCenter alignment centers it. On a
            // 1400dp content area, 140dp stays free on each side; narrower areas are filled
            // completely.
            Box(
                modifier = Modifier
                    .widthIn(max = 1120.dp)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
            // Loading and Error replace the whole content area. Only Success shows a tab's screen.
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
                        // The retry button calls retryBootstrap. This area changes only when
                        // screenState changes.
                        Button(onClick = { viewModel.retryBootstrap() }) { Text(retryLabel()) }
                    }
                }
                is UiState.Success -> {
                    // currentTab chooses the screen, and each screen gets the same loaded data.
                    // The exception is Statistics, which reads the separate stats snapshot and
                    // takes only the currency from data.
                    val data = state.data
                    when (currentTab.value) {
                        AppTab.HOME -> {
                            // Dashboard callbacks. The add callbacks preset the sheet with the
                            // room and member ids they receive. The Needs callbacks set at most
                            // one filter and clear the other before switching tab. For example,
                            // onNeedsRoom with a room id sets that room filter, clears the member
                            // filter and opens Needs.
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
                            // The filters are handed over as initial values. When the screen calls
                            // onClearInitialFilters both are dropped, so later additions from this
                            // tab start without presets. Editing reuses the shared need sheet with
                            // the chosen need as target, and marking a need purchased opens the
                            // completion dialog.
                            NeedsChecklistScreen(
                                data = data,
                                initialRoomFilter = needsRoomFilter.value,
                                initialMemberFilter = needsMemberFilter.value,
                                onAddNeed = {
                                    editingNeed.value = null
                                    defaultRoomForSheet.value = needsRoomFilter.value
                                    defaultMemberForSheet.value = needsMemberFilter.value
                                    showNeedSheet.value = true
                                },
                                onClearInitialFilters = {
                                    needsRoomFilter.value = null
                                    needsMemberFilter.value = null
                                },
                                onEditNeed = {
                                    editingNeed.value = it
                                    showNeedSheet.value = true
                                },
                                onMarkPurchased = { completingNeed.value = it },
                                onReopenNeed = { viewModel.reopenNeed(it.id) },
                                onDeleteNeed = { viewModel.deleteNeed(it.id) },
                            )
                        }
                        AppTab.PURCHASES -> {
                            // New purchases from this tab never get a preset room or member.
                            // Editing goes through the shared purchase sheet, and deleting passes
                            // the id straight to the view model.
                            PurchasesLedgerScreen(
                                data = data,
                                onAddPurchase = {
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
                        AppTab.STATS -> {
                            // Period and offset changes go to the view model, which owns
                            // statsSnapshot and statsOffset; the screen only reads them back.
                            StatisticsScreen(
                                snapshot = statsSnapshot.value,
                                currency = data.household.currency,
                                offset = statsOffset.value,
                                isWideScreen = isWideScreen,
                                onPeriodSelected = { period: StatsPeriod -> viewModel.selectStatsPeriod(period) },
                                onShiftOffset = { viewModel.shiftStatsOffset(it) },
                            )
                        }
                        AppTab.FAMILY -> {
                            // The Family tab receives the account email (null for guests), the
                            // guest and admin flags, the admin household list and the busy flag.
                            // Room and member add and edit callbacks follow the same
                            // null-or-target pattern as the sheets. onMessage launches on uiScope
                            // because showSnackbar suspends and the callback does not.
                            RoomsAndFamilyScreen(
                                data = data,
                                email = currentUser?.email,
                                guestMode = viewModel.isGuestMode,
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

// Save, navigation and snackbar callbacks used by the household screens.
private fun onTabSelected(currentTabDelegate: MutableState<AppTab>, tab: AppTab) {
    // Writes the tab without touching the Needs filters, unlike the dashboard shortcuts.
    currentTabDelegate.value = tab
}

// Shows the given code in a snackbar from the UI scope.
private fun showCodeSnackbar(
    uiScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    code: String
) {
    // Launched on uiScope because showSnackbar suspends. The caller returns at once, and the
    // coroutine ends when the snackbar is dismissed or the scope is cancelled.
    uiScope.launch {
        snackbarHostState.showSnackbar(code)
    }
}

/**
 * Turns the need sheet's fields into one addOrUpdateNeed call. The edit target picks the mode: its
 * id updates that need, and null creates a new one. Every other argument is passed through
 * unchanged. This must run before the caller clears the edit target.
 */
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
    // Read once, so the branch taken and the id passed come from the same value.
    val editingNeed = editingNeedDelegate.value
    if (editingNeed != null) {
        viewModel.addOrUpdateNeed(
            existingNeedId = editingNeed.id,
            title = title,
            quantityLabel = qty,
            estimatedPrice = estPrice,
            room = room,
            member = member,
            category = cat,
            priority = prio,
            note = note
        )
    } else {
        viewModel.addOrUpdateNeed(
            existingNeedId = null,
            title = title,
            quantityLabel = qty,
            estimatedPrice = estPrice,
            room = room,
            member = member,
            category = cat,
            priority = prio,
            note = note
        )
    }
    // The sheet closes once the call returns, whether or not an edit target was set.
    showNeedSheetDelegate.value = false
}

/**
 * Same as onSaveNeed, for purchases. The purchase time in milliseconds is passed through from the
 * sheet unchanged.
 */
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
    // Its id updates the existing purchase; null records a new one.
    val editingPurchase = editingPurchaseDelegate.value
    if (editingPurchase != null) {
        viewModel.addOrUpdatePurchase(
            existingPurchaseId = editingPurchase.id,
            title = title,
            price = price,
            quantityLabel = qty,
            room = room,
            member = member,
            category = cat,
            purchasedAtMillis = millis,
            note = note
        )
    } else {
        viewModel.addOrUpdatePurchase(
            existingPurchaseId = null,
            title = title,
            price = price,
            quantityLabel = qty,
            room = room,
            member = member,
            category = cat,
            purchasedAtMillis = millis,
            note = note
        )
    }
    showPurchaseSheetDelegate.value = false
}

/**
 * The room id is read straight from the edit target, and is null for a new room. The Long color
 * value and the monthly budget are forwarded unchanged, and the dialog closes afterwards.
 */
private fun onSaveRoom(
    viewModel: HouseholdViewModel,
    editingRoomDelegate: MutableState<HomeRoom?>,
    showRoomDialogDelegate: MutableState<Boolean>,
    name: String,
    iconKey: String,
    colorHex: Long,
    budget: Double
) {
    viewModel.saveRoom(
        roomId = editingRoomDelegate.value?.id,
        name = name,
        iconKey = iconKey,
        colorHex = colorHex,
        monthlyBudget = budget
    )
    showRoomDialogDelegate.value = false
}

/**
 * Works like onSaveRoom: it passes the member id, or null for a new member, together with the role
 * label, avatar key, color and monthly allowance.
 */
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
    viewModel.saveMember(
        memberId = editingMemberDelegate.value?.id,
        name = name,
        roleLabel = role,
        avatarKey = avatarKey,
        colorHex = colorHex,
        monthlyAllowance = allowance
    )
    // The dialog closes once saveMember returns.
    showMemberDialogDelegate.value = false
}

// Label of the button that reruns the household bootstrap after a load failure.
private fun retryLabel(): String = tr("إعادة المحاولة", "Retry")
