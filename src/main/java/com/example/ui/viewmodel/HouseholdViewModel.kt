/*
 * Drives a household-expense screen. It turns either a repository's live household data or an
 * in-memory demo household, used when there is no signed-in user, into one screen state, a derived
 * statistics snapshot and one-off feedback messages. For a signed-in user, bootstrap resolves the
 * active household id. That id, an init error and a retry counter feed a pipeline that combines
 * five repository flows into the screen state, and a profile watcher can move the id later. Each
 * edit method has two branches: guest mode rewrites the demo snapshot and recomputes its overview,
 * while the signed-in branch calls the repository and lets the live flows bring the change back.
 * Statistics are recomputed from the current screen state, the chosen period and an offset in
 * periods.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.AvatarOption
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseCategory
import com.example.data.model.PurchaseItem
import com.example.data.model.RoomIconOption
import com.example.data.model.StatsPeriod
import com.example.data.model.UiState
import com.example.data.repository.HouseholdRepository
import com.example.i18n.tr
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Serves both modes in one class: isGuestMode is fixed at construction from currentUser, and each
 * public edit method checks it first. defaultCurrency is used only when building the demo
 * household, where it is trimmed and limited to 12 characters, with a localized fallback when
 * blank.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class HouseholdViewModel(
    internal val repository: HouseholdRepository,
    private val currentUser: FirebaseUser?,
    private val defaultCurrency: String = tr("ر.س", "Rs")
) : ViewModel() {

    private companion object {
        /**
         * Log tag for failures that are only logged, such as the admin check and profile watching,
         * and for bundle errors before they are turned into an Error state.
         */
        const val TAG = "HouseholdVM"
        /**
         * Every WhileSubscribed here gets this value, so upstream flows keep running five seconds
         * after the last collector leaves. A collector that returns within that window finds the
         * upstream still active instead of restarting it.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }

    /**
     * Decided once. A user signing in later does not change this instance, so the choice between
     * guest and repository paths in every method is fixed for its lifetime.
     */
    val isGuestMode: Boolean = currentUser == null
    /**
     * Holds the whole demo household in guest mode and stays null otherwise. Each guest edit
     * replaces the value with a new copy, so collectors see a fresh snapshot on every change.
     */
    private val _guestData = MutableStateFlow<HouseholdScreenData?>(
        if (isGuestMode) createInitialGuestData() else null
    )
    /**
     * The household the screen shows, null until bootstrap succeeds. It is written by bootstrap,
     * the profile watcher, joining by code and admin switching, and each new value restarts the
     * per-household pipeline in screenState.
     */
    internal val _activeHouseholdId = MutableStateFlow<String?>(null)
    /**
     * Bootstrap failure message. It is shown only while no household id is set, and clearing it
     * sends the screen back to Loading.
     */
    private val _initError = MutableStateFlow<String?>(null)
    /** Bumped by retryBootstrap, so the household pipeline restarts after a failed live query. */
    private val _retryCount = MutableStateFlow(0)
    /**
     * The running profile watcher, kept so that a later bootstrap can cancel it before starting a
     * new one. Two watchers therefore never write the id at the same time.
     */
    private var profileJob: Job? = null
    /**
     * True while a repository write is in flight. Adds, edits, purchases, settings, joining,
     * switching and seeding set it around their repository call; deletes and reopening a need
     * leave it untouched.
     */
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()
    /**
     * Both admin flags start from the same repository check on the current user. The bootstrapped
     * flag also selects the admin variant of the repository queries and the admin household list,
     * while _isAdmin gates switching households and seeding sample data.
     */
    private val _isBootstrappedAdmin = MutableStateFlow(repository.isBootstrappedAdmin(currentUser))
    internal val _isAdmin = MutableStateFlow(repository.isBootstrappedAdmin(currentUser))
    val isAdmin: StateFlow<Boolean> = _isAdmin.asStateFlow()
    /**
     * transformLatest restarts emitAdminHouseholds whenever the bootstrapped-admin flag changes
     * and cancels the earlier run. The list stays empty until something subscribes and the block
     * emits.
     */
    val allHouseholdsForAdmin: StateFlow<List<Household>> = _isBootstrappedAdmin
        .transformLatest { isBootstrapped -> emitAdminHouseholds(this@HouseholdViewModel, isBootstrapped) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyList())

    /**
     * tryEmit never suspends. With no collector the message is dropped, and when a collector has
     * fallen eight messages behind, tryEmit fails and that message is lost, so feedback is
     * best-effort.
     */
    private val _feedback = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val feedback: SharedFlow<String> = _feedback.asSharedFlow()

    /**
     * MONTH is the initial statistics period, and offset 0 means the current period.
     */
    private val _selectedStatsPeriod = MutableStateFlow(StatsPeriod.MONTH)
    val selectedStatsPeriod: StateFlow<StatsPeriod> = _selectedStatsPeriod.asStateFlow()

    /**
     * Number of periods back from now. It is never positive because shiftStatsOffset caps it at 0;
     * for example, -1 with MONTH means last month.
     */
    private val _statsOffset = MutableStateFlow(0)
    val statsOffset: StateFlow<Int> = _statsOffset.asStateFlow()

    /**
     * Placed below the state fields its coroutine writes, because Kotlin runs property
     * initializers and init blocks in declaration order. Guests skip it because they have no user
     * and no remote household.
     */
    init {
        if (!isGuestMode) {
            bootstrapUserHousehold()
        }
    }

    /**
     * The guest path maps each snapshot to Success and substitutes fresh demo data if the snapshot
     * is null. The initial value is built eagerly, so a read made before any collector already
     * holds Success.
     */
    val screenState: StateFlow<UiState<HouseholdScreenData>> = if (isGuestMode) {
        _guestData
            .map { data -> UiState.Success(data ?: createInitialGuestData()) }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
                initialValue = UiState.Success(_guestData.value ?: createInitialGuestData())
            )
    } else {
        // Deduplicated, so the per-household pipeline restarts only when the id or the error
        // actually changes, or on a retry.
        combine(
            _activeHouseholdId,
            _initError,
            _retryCount
        ) { householdId, initError, retry ->
            Triple(householdId, initError, retry)
        }.distinctUntilChanged()
            .flatMapLatest { (householdId, initError, _) ->
                when {
                    // Bootstrap failed before any id was known, so the message is shown. Once an
                    // id is set, initError is ignored here and a later failure keeps the last
                    // household on screen.
                    householdId == null && initError != null -> {
                        flowOf(UiState.Error(initError))
                    }

                    // No id and no error means bootstrap has not finished, so the screen waits in
                    // Loading.
                    householdId == null -> flowOf(UiState.Loading)

                    else -> observeHouseholdBundle(householdId)
                }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
                initialValue = UiState.Loading
            )
    }

    /**
     * Recomputed whenever the screen state, period or offset changes. A Loading or Error state
     * yields an otherwise default snapshot that still carries the selected period.
     */
    val statsSnapshot: StateFlow<PeriodStatsSnapshot> =
        combine(
            screenState,
            _selectedStatsPeriod,
            _statsOffset
        ) { state, period, offset ->
            val data = (state as? UiState.Success)?.data
            // Each recompute walks every purchase and builds several Calendar instances per
            // purchase, so its cost grows with the purchase list. Rooms and members only supply
            // labels, colors and icons.
            if (data != null) computePeriodStatistics(data.purchases, data.rooms, data.members, period, offset)
            else PeriodStatsSnapshot(period = period)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = PeriodStatsSnapshot()
        )

    /**
     * In guest mode a retry only restores the demo data, since there is nothing remote to
     * reconnect.
     */
    fun retryBootstrap() {
        if (isGuestMode) {
            resetGuestDemoData()
        } else {
            // Cleared first so that, while no id is set, the screen leaves the Error state for
            // Loading during the new bootstrap.
            _initError.value = null
            // A failed live query ends the household pipeline while the id stays the same, so
            // the retry count restarts it.
            _retryCount.value++
            bootstrapUserHousehold()
        }
    }

    /**
     * Has no effect for signed-in users, so it cannot touch remote data. In guest mode it discards
     * every edit made so far and rebuilds the demo household with dates relative to today.
     */
    fun resetGuestDemoData() {
        if (!isGuestMode) return
        _guestData.value = createInitialGuestData()
        _feedback.tryEmit(
            tr(
                "تمت إعادة ضبط البيانات التجريبية",
                "The experimental data has been reset"
            )
        )
    }

    /**
     * Runs two independent tasks under one coroutine: the admin check and the user and household
     * setup. Only the setup decides the screen. Success publishes the id and starts profile
     * watching; failure fills _initError, which screenState shows as an error while no id exists.
     */
    private fun bootstrapUserHousehold() {
        // No user means guest mode, where there is nothing to bootstrap.
        val user = currentUser ?: return
        viewModelScope.launch {
            // A separate child coroutine, so the admin check neither delays nor fails household
            // setup; errors are only logged.
            launch {
                // runCatching keeps a failing admin check inside this child, so its exception does
                // not cancel the parent coroutine that sets up the household.
                runCatching {
                    ensureAdminFlag(user)
                }.onFailure {
                    Log.d(TAG, "ensureAdminFlag failed: ${it.message}")
                }
            }
            // The setup reports through a Result instead of throwing, so a failure reaches the
            // screen as a message and the scope keeps running.
            repository.ensureUserAndHousehold(user)
                .onSuccess { householdId ->
                    _activeHouseholdId.value = householdId
                    // Started only after a successful setup, so the watcher never runs without a
                    // resolved household. A later retry calls it again, which replaces the old
                    // watcher.
                    observeProfileHouseholdChanges()
                }
                .onFailure { throwable ->
                    _initError.value =
                        throwable.localizedMessage ?: tr(
                            "تعذر تجهيز بيانات المنزل",
                            "Unable to prepare home data"
                        )
                }
        }
    }

    /**
     * Follows the user's profile so that a change to its active household id moves this screen to
     * that household.
     */
    private fun observeProfileHouseholdChanges() {
        val user = currentUser ?: return
        // A retry after a successful bootstrap replaces the earlier profile watcher.
        profileJob?.cancel()
        // catch ends the collection on the first error. After a profile error the id stops
        // following the profile until bootstrap runs again, and the error is only logged.
        profileJob = viewModelScope.launch {
            repository.observeUserProfile(user.uid)
                .catch { e: Throwable -> logProfileObservationError(e) }
                .collect { profile ->
                    val profileHouseholdId = profile?.activeHouseholdId?.takeIf { id -> id.isNotBlank() }
                    val oldId = _activeHouseholdId.value
                    // Only a new, non-blank id is applied. Clearing _initError in the same step
                    // means the screen follows that household even if an earlier error was
                    // recorded.
                    if (profileHouseholdId != null && profileHouseholdId != oldId) {
                        _activeHouseholdId.value = profileHouseholdId
                        _initError.value = null
                    }
                }
        }
    }

    /**
     * Builds the live state for one household. combine emits nothing until all five flows have
     * emitted once, then emits again on any change and recomputes the overview each time.
     */
    internal fun observeHouseholdBundle(hhId: String): Flow<UiState<HouseholdScreenData>> {
        // Read once per call, so a later change to the flag reaches these queries only when the
        // pipeline restarts for a new id, error or retry.
        val asBootAdmin = _isBootstrappedAdmin.value
        val hhFlow = repository.observeHousehold(hhId)
        val roomsFlow = repository.observeRooms(hhId, asBootAdmin)
        val membersFlow = repository.observeMembers(hhId, asBootAdmin)
        val needsFlow = repository.observeNeeds(hhId, asBootAdmin)
        val purchasesFlow = repository.observePurchases(hhId, asBootAdmin)
        return combine(
            hhFlow,
            roomsFlow,
            membersFlow,
            needsFlow,
            purchasesFlow
        ) { household, rooms, members, needs, purchases ->
            if (household == null) {
                // A null household keeps the screen in Loading even when the lists have already
                // arrived.
                UiState.Loading
            } else {
                // Households shared by more than one member get a background job.
                if (household.memberUids.size > 1) {
                    // Launched in viewModelScope rather than inside this flow, so the sync is not
                    // cancelled when flatMapLatest switches households. It starts again on every
                    // combined emission for a household with more than one member uid.
                    viewModelScope.launch {
                        syncHouseholdBundle(household, rooms, members, needs, purchases)
                    }
                }
                // The overview is recomputed from the same needs and purchases on every emission,
                // so it always matches the lists in that snapshot.
                UiState.Success(
                    HouseholdScreenData(
                        household = household,
                        rooms = rooms,
                        members = members,
                        needs = needs,
                        purchases = purchases,
                        overview = computeOverview(needs, purchases)
                    )
                )
            }
        }.catch { e ->
            val mapped = unwrapFirestoreError(e) ?: if (e is CancellationException) throw e else null
            // A Firestore exception is found even when wrapped, and its message is then shown
            // instead of the wrapper's. A CancellationException with no Firestore exception in its
            // cause chain is rethrown so cancellation still propagates; every other error becomes
            // an Error state.
            val cause = mapped ?: e
            Log.w(TAG, "Error observing household bundle", cause)
            emit(
                UiState.Error(
                    cause.localizedMessage
                        ?: tr("حدث خطأ أثناء تحميل بيانات المنزل", "An error occurred while loading home data")
                )
            )
        }
    }

    /**
     * Choosing a period resets the offset to 0, because an offset counted in months would mean
     * something different in days or years.
     */
    fun selectStatsPeriod(period: StatsPeriod) { _selectedStatsPeriod.value = period; _statsOffset.value = 0 }
    /**
     * Capped at 0, so statistics can look back but never ahead: from 0, +1 stays 0; from -3, +1
     * gives -2. There is no lower bound.
     */
    fun shiftStatsOffset(delta: Int) { _statsOffset.value = (_statsOffset.value + delta).coerceAtMost(0) }

    // Applies a change to the guest data and recomputes its overview; does nothing without guest data.
    private inline fun updateGuest(transform: (HouseholdScreenData) -> HouseholdScreenData) {
        // Without a snapshot the transform is skipped and nothing is written.
        val current = _guestData.value ?: return
        val next = transform(current)
        _guestData.value = next.copy(overview = computeOverview(next.needs, next.purchases))
    }

    /**
     * Guest mode validates and trims locally, while signed-in mode passes the raw values to the
     * repository. A null or blank existingNeedId means add; any other value updates the need with
     * that id.
     */
    fun addOrUpdateNeed(
        existingNeedId: String?,
        title: String,
        quantityLabel: String,
        estimatedPrice: Double,
        room: HomeRoom?,
        member: FamilyMember?,
        category: String,
        priority: String,
        note: String?
    ) {
        // A null room or member falls back to the fixed ids "general" and "all" with localized
        // names. The statistics use the same ids when a stored id is blank.
        val roomId = room?.id ?: "general"
        val roomName = room?.name ?: tr("عام للمنزل", "General for home")
        val memberId = member?.id ?: "all"
        val memberName = member?.name ?: tr("الجميع", "everyone")
        if (isGuestMode) {
            // Titles are trimmed and cut to 120 characters. A title made only of spaces becomes
            // empty and is rejected before any state changes.
            val clean = title.trim().take(120)
            if (clean.isEmpty()) { _feedback.tryEmit(tr("اسم الاحتياج مطلوب", "Need name required")); return }
            updateGuest { guest ->
                if (existingNeedId.isNullOrBlank()) {
                    // Guest ids put a random UUID after a fixed prefix, so they never collide with
                    // the seeded demo ids. The quantity defaults to "1" and is cut to 40
                    // characters, the price is clamped to 0..10,000,000, and the note is cut to
                    // 300 characters and stored as null when empty.
                    val item = NeedItem(
                        id = "guest_need_${UUID.randomUUID()}",
                        householdId = guest.household.id,
                        createdBy = "guest",
                        title = clean,
                        quantityLabel = quantityLabel.trim().ifBlank { "1" }.take(40),
                        estimatedPrice = estimatedPrice.coerceIn(0.0, 10_000_000.0),
                        roomId = roomId,
                        roomName = roomName,
                        memberId = memberId,
                        memberName = memberName,
                        category = category,
                        priority = priority,
                        status = "pending",
                        note = note?.trim()?.take(300)?.takeIf { it.isNotEmpty() }
                    )
                    // New needs go to the front of the list, so the newest addition comes first.
                    guest.copy(needs = listOf(item) + guest.needs)
                } else {
                    guest.copy(
                        needs = guest.needs.map {
                            // An id that matches nothing leaves the list unchanged, and the
                            // feedback below is still sent.
                            if (it.id == existingNeedId) it.copy(
                                title = clean,
                                quantityLabel = quantityLabel.trim().ifBlank { "1" }.take(40),
                                estimatedPrice = estimatedPrice.coerceIn(0.0, 10_000_000.0),
                                roomId = roomId, roomName = roomName,
                                memberId = memberId, memberName = memberName,
                                category = category, priority = priority,
                                note = note?.trim()?.take(300)?.takeIf { n -> n.isNotEmpty() }
                            ) else it
                        }
                    )
                }
            }
            _feedback.tryEmit(
                if (existingNeedId == null) tr("تمت إضافة الاحتياج للقائمة", "The need has been added to the list")
                else tr("تم تحديث الاحتياج", "The requirement has been updated")
            )
            return
        }
        // Signed-in edits need the household from a loaded Success state. While loading, after an
        // error, or with no collector keeping screenState current, the call returns without
        // feedback.
        val data = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            // The busy flag brackets only the repository call and is cleared before any feedback
            // is sent.
            _isBusy.value = true
            val result = if (existingNeedId.isNullOrBlank()) {
                repository.addNeed(
                    household = data.household,
                    title = title,
                    quantityLabel = quantityLabel,
                    estimatedPrice = estimatedPrice,
                    roomId = roomId,
                    roomName = roomName,
                    memberId = memberId,
                    memberName = memberName,
                    category = category,
                    priority = priority,
                    note = note
                )
            } else {
                repository.updateNeed(
                    householdId = data.household.id,
                    needId = existingNeedId,
                    title = title,
                    quantityLabel = quantityLabel,
                    estimatedPrice = estimatedPrice,
                    roomId = roomId,
                    roomName = roomName,
                    memberId = memberId,
                    memberName = memberName,
                    category = category,
                    priority = priority,
                    note = note
                )
            }
            _isBusy.value = false
            result.onSuccess {
                _feedback.tryEmit(
                    if (existingNeedId == null) {
                        tr("تمت إضافة الاحتياج للقائمة", "The need has been added to the list")
                    } else {
                        tr("تم تحديث الاحتياج", "The requirement has been updated")
                    }
                )
            }
            // Success and failure are handled separately, so exactly one message goes out per
            // call.
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(
                    it.localizedMessage ?: tr("تعذر حفظ الاحتياج", "The requirement could not be saved")
                )
            }
        }
    }

    /**
     * The buyer defaults to the need's assigned member and then to "all". For example, with no
     * buyer and a need held by "m_mom", the purchase is booked to "m_mom"; with a blank member id
     * it is booked to "all". Prices are clamped to 0..100,000,000 only in guest mode.
     */
    fun markNeedPurchased(need: NeedItem, actualPrice: Double, purchasedAtMillis: Long, buyer: FamilyMember?) {
        val buyerId = buyer?.id ?: if (need.memberId.isBlank()) "all" else need.memberId
        val buyerName = buyer?.name ?: if (need.memberName.isBlank()) tr("الجميع", "everyone") else need.memberName
        if (isGuestMode) {
            // Guest data lives only in memory; the feedback is shown even when nothing is loaded yet
            val data = _guestData.value
            if (data != null) {
                val updatedNeeds = data.needs.map {
                    if (it.id == need.id) it.copy(status = "purchased") else it
                }
                // The purchase copies the need's title, room, category and note and records
                // sourceNeedId, linking it to the need that is now marked purchased. A blank
                // quantity becomes "1".
                val newPurchase = PurchaseItem(
                    id = "guest_pur_" + UUID.randomUUID(),
                    householdId = data.household.id,
                    createdBy = "guest",
                    title = need.title,
                    price = actualPrice.coerceIn(0.0, 100_000_000.0),
                    quantityLabel = need.quantityLabel.ifBlank { "1" },
                    roomId = need.roomId,
                    roomName = need.roomName,
                    memberId = buyerId,
                    memberName = buyerName,
                    category = need.category,
                    purchasedAtMillis = purchasedAtMillis,
                    sourceNeedId = need.id,
                    note = need.note
                )
                val updatedPurchases = listOf(newPurchase) + data.purchases
                // Purchases are kept newest first, so a backdated purchase lands at its date
                // position rather than at the top.
                val sortedPurchases = updatedPurchases.sortedByDescending { it.purchasedAtMillis }
                val updatedData = data.copy(needs = updatedNeeds, purchases = sortedPurchases)
                _guestData.value = updatedData.copy(
                    overview = computeOverview(updatedData.needs, updatedData.purchases)
                )
            }
            _feedback.tryEmit(tr("تم تسجيل الشراء وإضافته للمصاريف", "The purchase was recorded and added to expenses"))
            return
        }
        val data = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.markNeedAsPurchased(
                household = data.household,
                need = need,
                actualPrice = actualPrice,
                purchasedAtMillis = purchasedAtMillis,
                memberId = buyerId,
                memberName = buyerName
            )
            _isBusy.value = false
            if (result.isSuccess) {
                _feedback.tryEmit(tr("تم تسجيل الشراء وإضافته للمصاريف", "The purchase was recorded and added to expenses"))
            }
            result.exceptionOrNull()?.let { 
                _feedback.tryEmit(it.localizedMessage ?: tr("تعذر إتمام عملية الشراء", "The purchase could not be completed")) 
            }
        }
    }

    /**
     * Sets a need back to pending. In guest mode the purchase made from it stays in the purchases
     * list, so its spending still counts, and the overview's pending count rises if the need was
     * purchased.
     */
    fun reopenNeed(needId: String) {
        if (isGuestMode) {
            val data = _guestData.value
            if (data != null) {
                // Only the status changes; every other field keeps its last value.
                val updatedNeeds = data.needs.map {
                    if (it.id == needId) it.copy(status = "pending") else it
                }
                val updated = data.copy(needs = updatedNeeds)
                _guestData.value = updated.copy(
                    overview = computeOverview(updated.needs, updated.purchases)
                )
            }
            _feedback.tryEmit(tr("تمت إعادة العنصر إلى قائمة الاحتياجات", "The item has been returned to the needs list"))
            return
        }
        // This call sets no busy flag, so the UI stays usable while it runs.
        val data = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            val result = repository.reopenNeed(data.household.id, needId)
            if (result.isSuccess) {
                _feedback.tryEmit(tr("تمت إعادة العنصر إلى قائمة الاحتياجات", "The item has been returned to the needs list"))
            }
            result.exceptionOrNull()?.let { _feedback.tryEmit(it.localizedMessage ?: tr("تعذر التحديث", "Unable to update")) }
        }
    }

    fun deleteNeed(needId: String) {
        if (isGuestMode) {
            val data = _guestData.value
            if (data != null) {
                // Removing an unknown id changes nothing, and the feedback is sent regardless.
                val updatedNeeds = data.needs.filter { it.id != needId }
                val updated = data.copy(needs = updatedNeeds)
                _guestData.value = updated.copy(
                    overview = computeOverview(updated.needs, updated.purchases)
                )
            }
            _feedback.tryEmit(tr("تم حذف الاحتياج", "The requirement has been removed"))
            return
        }
        val data = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            val result = repository.deleteNeed(data.household.id, needId)
            if (result.isSuccess) {
                _feedback.tryEmit(tr("تم حذف الاحتياج", "The requirement has been removed"))
            }
            result.exceptionOrNull()?.let { _feedback.tryEmit(it.localizedMessage ?: tr("تعذر الحذف", "Unable to delete")) }
        }
    }

    /**
     * Follows the same add-or-update split as needs, with a price range of 0..100,000,000 and a
     * date raised to 0 if negative. Edits re-sort the list because the date may have changed.
     */
    fun addOrUpdatePurchase(
        existingPurchaseId: String?,
        title: String,
        price: Double,
        quantityLabel: String,
        room: HomeRoom?,
        member: FamilyMember?,
        category: String,
        purchasedAtMillis: Long,
        note: String?
    ) {
        // Same room and member fallbacks as for needs.
        val roomId = room?.id ?: "general"
        val roomName = room?.name ?: tr("عام للمنزل", "General for home")
        val memberId = member?.id ?: "all"
        val memberName = member?.name ?: tr("الجميع", "everyone")

        // Guest mode keeps purchases in memory only
        if (isGuestMode) {
            // Purchase titles share the 120-character limit used for needs.
            val clean = title.trim().take(120)
            if (clean.isEmpty()) {
                _feedback.tryEmit(tr("اسم المشتريات مطلوب", "Purchasing name required"))
                return
            }
            // With no snapshot nothing changes, but the success message below is still sent.
            _guestData.value?.let { current ->
                val updated = if (existingPurchaseId.isNullOrBlank()) {
                    // The id uses the same guest_pur_ prefix as purchases made from needs.
                    val item = PurchaseItem(
                        id = "guest_pur_${UUID.randomUUID()}",
                        householdId = current.household.id,
                        "guest",
                        title = clean,
                        price = price.coerceIn(0.0, 100_000_000.0),
                        quantityLabel = quantityLabel.trim().ifBlank { "1" }.take(40),
                        roomId = roomId,
                        roomName = roomName,
                        memberId = memberId,
                        memberName = memberName,
                        category = category,
                        purchasedAtMillis = purchasedAtMillis.coerceAtLeast(0L),
                        note = note?.trim()?.take(300)?.takeIf { it.isNotEmpty() }
                    )
                    // The sort below follows prepending, so a new purchase dated in the past ends
                    // up at its date position.
                    listOf(item) + current.purchases
                } else {
                    // Editing keeps the purchase id and replaces every editable field.
                    current.purchases.map {
                        if (it.id == existingPurchaseId) {
                            it.copy(
                                title = clean,
                                price = price.coerceIn(0.0, 100_000_000.0),
                                quantityLabel = quantityLabel.trim().ifBlank { "1" }.take(40),
                                roomId = roomId,
                                roomName = roomName,
                                memberId = memberId,
                                memberName = memberName,
                                category = category,
                                purchasedAtMillis = purchasedAtMillis.coerceAtLeast(0L),
                                note = note?.trim()?.take(300)?.takeIf { note -> note.isNotEmpty() }
                            )
                        } else it
                    }
                }.sortedByDescending { it.purchasedAtMillis }
                val updatedGuest = current.copy(purchases = updated)
                _guestData.value = updatedGuest.copy(overview = computeOverview(updatedGuest.needs, updatedGuest.purchases))
            }
            _feedback.tryEmit(
                if (existingPurchaseId == null) tr("تم تسجيل المشتريات بنجاح", "Purchases have been registered successfully")
                else tr("تم تحديث سجل الشراء", "Your purchase history has been updated")
            )
            return
        }

        // Only the household is taken from the state, because the repository call needs nothing
        // else from it.
        val household = (screenState.value as? UiState.Success)?.data?.household ?: return
        viewModelScope.launch {
            _isBusy.value = true
            val result = if (existingPurchaseId.isNullOrBlank()) {
                repository.addPurchase(
                    household = household,
                    title = title,
                    price = price,
                    quantityLabel = quantityLabel,
                    roomId = roomId,
                    roomName = roomName,
                    memberId = memberId,
                    memberName = memberName,
                    category = category,
                    purchasedAtMillis = purchasedAtMillis,
                    note = note
                )
            } else {
                repository.updatePurchase(
                    householdId = household.id,
                    purchaseId = existingPurchaseId,
                    title = title,
                    price = price,
                    quantityLabel = quantityLabel,
                    roomId = roomId,
                    roomName = roomName,
                    memberId = memberId,
                    memberName = memberName,
                    category = category,
                    purchasedAtMillis = purchasedAtMillis,
                    note = note
                )
            }
            _isBusy.value = false
            if (result.isSuccess) {
                _feedback.tryEmit(
                    if (existingPurchaseId == null) tr("تم تسجيل المشتريات بنجاح", "Purchases have been registered successfully")
                    else tr("تم تحديث سجل الشراء", "Your purchase history has been updated")
                )
            }
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(it.localizedMessage ?: tr("تعذر حفظ المشتريات", "Unable to save purchases"))
            }
        }
    }

    /**
     * Removes only the purchase. In guest mode a need marked purchased keeps that status after its
     * purchase is deleted.
     */
    fun deletePurchase(purchaseId: String) {
        if (isGuestMode) {
            _guestData.value?.let { current ->
                val updated = current.copy(purchases = current.purchases.filterNot { it.id == purchaseId })
                _guestData.value = updated.copy(overview = computeOverview(updated.needs, updated.purchases))
            }
            _feedback.tryEmit(tr("تم حذف سجل الشراء", "Purchase history has been deleted"))
            return
        }
        val household = (screenState.value as? UiState.Success)?.data?.household ?: return
        viewModelScope.launch {
            val result = repository.deletePurchase(household.id, purchaseId)
            if (result.isSuccess) {
                _feedback.tryEmit(tr("تم حذف سجل الشراء", "Purchase history has been deleted"))
            }
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(it.localizedMessage ?: tr("تعذر الحذف", "Unable to delete"))
            }
        }
    }

    /**
     * A null or blank roomId adds a room; any other id updates it. In guest mode the name is cut
     * to 60 characters and the budget is clamped to 0..100,000,000, while colorHex and iconKey are
     * stored as given.
     */
    fun saveRoom(
        roomId: String?,
        name: String,
        iconKey: String,
        colorHex: Long,
        monthlyBudget: Double
    ) {
        // Guest mode only edits the in-memory snapshot.
        if (isGuestMode) {
            // Room names are trimmed and cut to 60 characters, and only an empty result is
            // rejected.
            val cleanName = name.trim().take(60)
            if (cleanName.isEmpty()) {
                _feedback.tryEmit(tr("اسم الغرفة مطلوب", "Room name required"))
                return
            }
            _guestData.value?.let { current ->
                val updatedRooms = if (roomId.isNullOrBlank()) {
                    // New rooms are appended, whereas needs and purchases are prepended.
                    current.rooms + HomeRoom(
                        id = "guest_room_${UUID.randomUUID()}",
                        householdId = current.household.id,
                        createdBy = "guest",
                        name = cleanName,
                        iconKey = iconKey,
                        colorHex = colorHex,
                        monthlyBudget = monthlyBudget.coerceIn(0.0, 100_000_000.0)
                    )
                } else {
                    // Only the edited room changes. Needs and purchases keep the roomName they
                    // stored, but the room breakdown looks rooms up by id and so labels them with
                    // the new name.
                    current.rooms.map { room ->
                        if (room.id == roomId) {
                            room.copy(
                                name = cleanName,
                                iconKey = iconKey,
                                colorHex = colorHex,
                                monthlyBudget = monthlyBudget.coerceIn(0.0, 100_000_000.0)
                            )
                        } else {
                            room
                        }
                    }
                }
                val updated = current.copy(rooms = updatedRooms)
                _guestData.value = updated.copy(overview = computeOverview(updated.needs, updated.purchases))
            }
            _feedback.tryEmit(
                if (roomId == null) tr("تمت إضافة الغرفة", "Room added")
                else tr("تم تحديث الغرفة", "The room has been updated")
            )
            return
        }

        val current = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.saveRoom(
                household = current.household,
                roomId = roomId,
                name = name,
                iconKey = iconKey,
                colorHex = colorHex,
                monthlyBudget = monthlyBudget
            )
            _isBusy.value = false
            result.onSuccess {
                _feedback.tryEmit(
                    if (roomId == null) tr("تمت إضافة الغرفة", "Room added")
                    else tr("تم تحديث الغرفة", "The room has been updated")
                )
            }.onFailure { error ->
                _feedback.tryEmit(error.localizedMessage ?: tr("تعذر حفظ الغرفة", "The room could not be saved"))
            }
        }
    }

    /**
     * Deleting a guest room leaves needs and purchases pointing at its id. The statistics then
     * group them under that id with their stored roomName, a fixed fallback color and the OTHER
     * icon.
     */
    fun deleteRoom(roomId: String) {
        if (isGuestMode) {
            _guestData.value?.let { current ->
                val updated = current.copy(rooms = current.rooms.filterNot { it.id == roomId })
                _guestData.value = updated.copy(overview = computeOverview(updated.needs, updated.purchases))
            }
            _feedback.tryEmit(tr("تم حذف الغرفة", "The room has been deleted"))
            return
        }

        val current = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            repository.deleteRoom(current.household.id, roomId)
                .onSuccess {
                    _feedback.tryEmit(tr("تم حذف الغرفة", "The room has been deleted"))
                }.onFailure { error ->
                    _feedback.tryEmit(error.localizedMessage ?: tr("تعذر الحذف", "Unable to delete"))
                }
        }
    }

    /**
     * Has the same shape as saveRoom. The role defaults to a localized family-member label when
     * blank and is cut to 40 characters, and the allowance is clamped to 0..100,000,000.
     */
    fun saveMember(
        memberId: String?,
        name: String,
        roleLabel: String,
        avatarKey: String,
        colorHex: Long,
        monthlyAllowance: Double
    ) {
        if (isGuestMode) {
            val cleanName = name.trim().take(60)
            if (cleanName.isEmpty()) {
                _feedback.tryEmit(tr("اسم فرد العائلة مطلوب", "Family member's name is required"))
                return
            }
            // ifBlank runs before take, so a blank role gets the default label and a long role is
            // truncated.
            val cleanRole = roleLabel.trim().ifBlank {
                tr("عضو العائلة", "Family member")
            }.take(40)
            _guestData.value?.let { current ->
                val updatedMembers = if (memberId.isNullOrBlank()) {
                    // New members are appended, like rooms.
                    current.members + FamilyMember(
                        id = "guest_member_${UUID.randomUUID()}",
                        householdId = current.household.id,
                        createdBy = "guest",
                        name = cleanName,
                        roleLabel = cleanRole,
                        avatarKey = avatarKey,
                        colorHex = colorHex,
                        monthlyAllowance = monthlyAllowance.coerceIn(0.0, 100_000_000.0)
                    )
                } else {
                    current.members.map { member ->
                        if (member.id == memberId) {
                            member.copy(
                                name = cleanName,
                                roleLabel = cleanRole,
                                avatarKey = avatarKey,
                                colorHex = colorHex,
                                monthlyAllowance = monthlyAllowance.coerceIn(0.0, 100_000_000.0)
                            )
                        } else {
                            member
                        }
                    }
                }
                val updated = current.copy(members = updatedMembers)
                _guestData.value = updated.copy(overview = computeOverview(updated.needs, updated.purchases))
            }
            _feedback.tryEmit(
                if (memberId == null) tr("تمت إضافة فرد العائلة", "Family member added")
                else tr("تم تحديث بيانات الفرد", "The individual's data has been updated")
            )
            return
        }

        val current = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.saveMember(
                household = current.household,
                memberId = memberId,
                name = name,
                roleLabel = roleLabel,
                avatarKey = avatarKey,
                colorHex = colorHex,
                monthlyAllowance = monthlyAllowance
            )
            _isBusy.value = false
            result.onSuccess {
                _feedback.tryEmit(
                    if (memberId == null) tr("تمت إضافة فرد العائلة", "Family member added")
                    else tr("تم تحديث بيانات الفرد", "The individual's data has been updated")
                )
            }.onFailure { error ->
                _feedback.tryEmit(error.localizedMessage ?: tr("تعذر حفظ البيانات", "Unable to save data"))
            }
        }
    }

    /**
     * As with rooms, entries that refer to a deleted guest member keep its id and stored
     * memberName. The member breakdown falls back to that name, a fixed color and the PERSON
     * avatar.
     */
    fun deleteMember(memberId: String) {
        if (isGuestMode) {
            _guestData.value?.let { data ->
                val updatedMembers = data.members.filterNot { it.id == memberId }
                // The overview comes from the unchanged needs and purchases, which is enough
                // because it does not depend on members.
                _guestData.value = data.copy(
                    members = updatedMembers,
                    overview = computeOverview(data.needs, data.purchases)
                )
            }
            _feedback.tryEmit(
                tr("تم حذف فرد العائلة", "The family member has been deleted")
            )
            return
        }

        val state = screenState.value
        if (state !is UiState.Success) return
        // The id is captured before launching, so a later change of state cannot change which
        // household the delete targets.
        val householdId = state.data.household.id
        viewModelScope.launch {
            val result = repository.deleteMember(householdId, memberId)
            result.onSuccess {
                _feedback.tryEmit(
                    tr("تم حذف فرد العائلة", "The family member has been deleted")
                )
            }
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(
                    it.localizedMessage
                        ?: tr("تعذر الحذف", "Unable to delete")
                )
            }
        }
    }

    /**
     * In guest mode the name is trimmed and cut to 80 characters, the currency is trimmed with a
     * fallback and cut to 12 characters, and the budget is clamped. Signed-in mode passes the raw
     * values on.
     */
    fun updateHouseholdSettings(
        name: String,
        currency: String,
        monthlyBudget: Double
    ) {
        if (isGuestMode) {
            val cleanName = name.trim().take(80)
            if (cleanName.isEmpty()) {
                _feedback.tryEmit(
                    tr("اسم المنزل مطلوب", "House name required")
                )
                return
            }
            // Only household fields change. The overview is recomputed, but its totals do not
            // depend on the budget or currency.
            _guestData.value?.let { data ->
                val updatedHousehold = data.household.copy(
                    name = cleanName,
                    currency = currency.trim()
                        .ifBlank { tr("ر.س", "Rs") }
                        .take(12),
                    monthlyBudget = monthlyBudget.coerceIn(0.0, 100_000_000.0)
                )
                _guestData.value = data.copy(
                    household = updatedHousehold,
                    overview = computeOverview(data.needs, data.purchases)
                )
            }
            _feedback.tryEmit(
                tr("تم تحديث إعدادات المنزل والميزانية", "Home and budget settings have been updated")
            )
            return
        }

        val state = screenState.value
        if (state !is UiState.Success) return
        val householdId = state.data.household.id
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.updateHouseholdSettings(
                householdId = householdId,
                name = name,
                currency = currency,
                monthlyBudget = monthlyBudget
            )
            _isBusy.value = false
            result.onSuccess {
                _feedback.tryEmit(
                    tr("تم تحديث إعدادات المنزل والميزانية", "Home and budget settings have been updated")
                )
            }
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(
                    it.localizedMessage
                        ?: tr("تعذر تحديث الإعدادات", "Unable to update settings")
                )
            }
        }
    }

    /**
     * Guests get an explanatory message only, because joining is handled by the repository for
     * signed-in users.
     */
    fun joinHouseholdByCode(code: String) {
        if (isGuestMode) {
            _feedback.tryEmit(
                tr(
                    "الانضمام برمز الدعوة والمزامنة السحابية يتطلب تسجيل الدخول بحساب Google",
                    "Joining with invitation code and cloud sync requires signing in with a Google account"
                )
            )
            return
        }

        // Unlike the other writes, joining needs no loaded state, so it works while the screen is
        // still loading or showing an error.
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.joinHouseholdByInviteCode(code)
            _isBusy.value = false
            // Setting the id restarts the household pipeline for the joined household right away,
            // without waiting for the profile watcher. If the profile later reports the same id,
            // the watcher sees no change.
            result.onSuccess { householdId ->
                _activeHouseholdId.value = householdId
                _feedback.tryEmit(
                    tr("تم الانضمام إلى منزل العائلة بنجاح", "Successfully joined family home")
                )
            }
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(
                    it.localizedMessage
                        ?: tr("تعذر الانضمام برمز الدعوة", "Unable to join with invitation code")
                )
            }
        }
    }

    /**
     * Lets administrators switch the opened household.
     */
    fun switchHousehold(householdId: String) {
        // Non-admins, blank ids and the household already open are ignored silently, with no
        // feedback and no busy state.
        if (!_isAdmin.value || householdId.isBlank() || householdId == _activeHouseholdId.value) return
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.switchActiveHousehold(householdId)
            _isBusy.value = false
            result.onSuccess {
                // The id changes only after the repository confirms, so a failed switch keeps the
                // current household on screen.
                _activeHouseholdId.value = householdId
                _feedback.tryEmit(
                    tr(
                        "تم التبديل إلى المنزل المحدد بصلاحيات الأدمين",
                        "Switched to the specified house with admin privileges"
                    )
                )
            }
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(
                    it.localizedMessage
                        ?: tr("تعذر التبديل بين المنازل", "Unable to switch between homes")
                )
            }
        }
    }

    /**
     * Admin-only, and needs a loaded household because the repository receives the existing rooms
     * and members along with it. The seeded data arrives through the live flows, not through this
     * method.
     */
    fun populateAdminSampleData() {
        if (!_isAdmin.value) {
            return
        }
        val currentData = (screenState.value as? UiState.Success)?.data ?: return

        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.seedDemoDataForTesting(
                household = currentData.household,
                existingRooms = currentData.rooms,
                existingMembers = currentData.members
            )
            _isBusy.value = false
            result.onSuccess {
                _feedback.tryEmit(
                    tr(
                        "تمت تعبئة بيانات تجريبية شاملة للاحتياجات والمشتريات والإحصائيات",
                        "Comprehensive demo data for needs, purchases and statistics has been filled out"
                    )
                )
            }.onFailure { error ->
                _feedback.tryEmit(error.localizedMessage ?: tr("تعذر تعبئة البيانات التجريبية", "Unable to fill demo data"))
            }
        }
    }

    // Walks the cause chain and returns the first Firestore exception found, if any.
    internal fun unwrapFirestoreError(error: Throwable): FirebaseFirestoreException? {
        // Starts from the error itself and follows each cause until one is null. For example, a
        // wrapper whose cause is a FirebaseFirestoreException yields that inner exception.
        return generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
    }

    /**
     * Sums spending for today, this month and this year using Calendar's default time zone, and
     * counts pending needs. Each purchase is compared with now field by field.
     */
    private fun computeOverview(needs: List<NeedItem>, purchases: List<PurchaseItem>): DashboardOverview {
        // now is read once per call, so every purchase is compared with the same moment.
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR)
        val currentMonth = now.get(Calendar.MONTH)
        val currentDay = now.get(Calendar.DAY_OF_YEAR)

        var spentToday = 0.0
        var spentMonth = 0.0
        var spentYear = 0.0

        // One Calendar is reused for all purchases by resetting its time, instead of creating one
        // per purchase.
        val calendar = Calendar.getInstance()
        purchases.forEach { purchase ->
            calendar.timeInMillis = purchase.purchasedAtMillis
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_YEAR)

            // A purchase from today adds to all three totals, one from earlier this month adds to
            // month and year, and one from another year adds nothing. For example, 125 today and
            // 420 two days ago in the same month give today 125, month 545 and year 545.
            if (year == currentYear) {
                spentYear += purchase.price
                if (month == currentMonth) {
                    spentMonth += purchase.price
                    if (day == currentDay) {
                        spentToday += purchase.price
                    }
                }
            }
        }

        // Only pending needs count. urgentNeedsCount is a subset of pendingNeedsCount, and
        // estimatedPendingCost sums their estimated prices.
        val pendingNeeds = needs.filter { it.status == "pending" }
        return DashboardOverview(
            todaySpent = spentToday,
            monthSpent = spentMonth,
            yearSpent = spentYear,
            pendingNeedsCount = pendingNeeds.size,
            urgentNeedsCount = pendingNeeds.count { it.priority == "urgent" },
            estimatedPendingCost = pendingNeeds.sumOf { it.estimatedPrice }
        )
    }

    // =====================================================================
    // Period-filtered statistics + charts + breakdowns
    // =====================================================================

    /** Pure computation of the full statistics snapshot for a (purchases, period, offset) combination. */
    private fun computePeriodStatistics(
        purchases: List<PurchaseItem>,
        rooms: List<HomeRoom>,
        members: List<FamilyMember>,
        period: StatsPeriod,
        offset: Int
    ): PeriodStatsSnapshot {
        // Moves a copy of now to the chosen period, with the offset counting whole periods. For
        // DAY, offset -1 is yesterday, and add carries across month and year ends.
        val targetCal = Calendar.getInstance()
        when (period) {
            StatsPeriod.DAY -> targetCal.add(Calendar.DAY_OF_YEAR, offset)
            StatsPeriod.MONTH -> {
                // Setting the first day before moving keeps the day of month out of the result:
                // from any day in March, offset -1 lands on 1 February. targetCal is used again
                // later for the length of the month.
                targetCal.set(Calendar.DAY_OF_MONTH, 1)
                targetCal.add(Calendar.MONTH, offset)
            }
            StatsPeriod.YEAR -> {
                // Likewise anchored at 1 January, so offset -1 from any date gives 1 January of
                // last year.
                targetCal.set(Calendar.DAY_OF_YEAR, 1)
                targetCal.add(Calendar.YEAR, offset)
            }
        }
        val targetYear = targetCal.get(Calendar.YEAR)
        val targetMonth = targetCal.get(Calendar.MONTH)
        val targetDayOfYear = targetCal.get(Calendar.DAY_OF_YEAR)

        // Filter purchases belonging to the period
        val filtered = purchases.filter { item ->
            val itemCal = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
            // A purchase matches by calendar fields, not by a millisecond range. DAY compares the
            // year as well as the day of year, so the same day in another year is excluded.
            when (period) {
                StatsPeriod.DAY -> itemCal.get(Calendar.YEAR) == targetYear && itemCal.get(Calendar.DAY_OF_YEAR) == targetDayOfYear
                StatsPeriod.MONTH -> itemCal.get(Calendar.YEAR) == targetYear && itemCal.get(Calendar.MONTH) == targetMonth
                StatsPeriod.YEAR -> itemCal.get(Calendar.YEAR) == targetYear
            }
        }

        // All figures come from filtered, so an empty period gives total 0, count 0, average 0 and
        // maximum 0.
        val total = filtered.sumOf { it.price }
        val count = filtered.size
        // Guarded against division by zero. For example, 125, 28 and 420 give a total of 573 over
        // three purchases and an average of 191.0.
        val avg = if (count > 0) total / count else 0.0
        val maxVal = filtered.maxOfOrNull { it.price } ?: 0.0

        // Time-axis labels
        val longMonthNames = listOf(
            tr("يناير", "January"), tr("فبراير", "February"), tr("مارس", "March"), tr("أبريل", "April"),
            tr("مايو", "May"), tr("يونيو", "June"), tr("يوليو", "July"), tr("أغسطس", "August"),
            tr("سبتمبر", "September"), tr("أكتوبر", "October"), tr("نوفمبر", "November"), tr("ديسمبر", "December")
        )
        // Index 0 is January, matching Calendar.MONTH, which the year chart uses as the index.
        val shortMonthNames = listOf(
            tr("ينا", "Yana"), tr("فبر", "Feb"), tr("مار", "Mar"), tr("أبر", "Upper"),
            tr("ماي", "water"), tr("يون", "yon"), tr("يول", "Yul"), tr("أغس", "August"),
            tr("سبت", "Saturday"), tr("أكت", "ACT"), tr("نوف", "surplus"), tr("ديس", "Dis")
        )

        // For DAY, offsets 0 and -1 get a today or yesterday title with the day and month, and
        // older days show day, month and year. Month and year titles come from the target
        // calendar.
        val periodTitle = when (period) {
            StatsPeriod.DAY -> when (offset) {
                0 -> tr("اليوم (${targetCal.get(Calendar.DAY_OF_MONTH)} ${longMonthNames[targetMonth]})", "Today (${targetCal.get(Calendar.DAY_OF_MONTH)}${longMonthNames[targetMonth]})")
                -1 -> tr("أمس (${targetCal.get(Calendar.DAY_OF_MONTH)} ${longMonthNames[targetMonth]})", "Yesterday (${targetCal.get(Calendar.DAY_OF_MONTH)}${longMonthNames[targetMonth]})")
                else -> "${targetCal.get(Calendar.DAY_OF_MONTH)} ${longMonthNames[targetMonth]} $targetYear"
            }
            StatsPeriod.MONTH -> "${longMonthNames[targetMonth]} $targetYear"
            StatsPeriod.YEAR -> tr("سنة $targetYear", "Year$targetYear")
        }

        // Chart
        val nowCal = Calendar.getInstance()
        // Month and year bars are highlighted only for the current period, that is offset 0. Day
        // bars are highlighted whenever that part of the day has spending.
        val chartBars = when (period) {
            StatsPeriod.DAY -> {
                val buckets = DoubleArray(4) // Morning 0-12, Noon 12-17, Evening 17-21, Night 21-24
                filtered.forEach { item ->
                    val itemCal = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
                    val hour = itemCal.get(Calendar.HOUR_OF_DAY)
                    when {
                        // The hour runs from 0 to 23, so the else branch covers 21 to 23. For
                        // example, a purchase at 14:20 goes to the second bucket and one at 22:00
                        // to the fourth.
                        hour in 0..11 -> buckets[0] += item.price
                        hour in 12..16 -> buckets[1] += item.price
                        hour in 17..20 -> buckets[2] += item.price
                        else -> buckets[3] += item.price
                    }
                }
                listOf(tr("صباحاً", "A.M"), tr("ظهراً", "Noon"), tr("مساءً", "evening"), tr("ليلاً", "At night"))
                    .mapIndexed { index, label ->
                        ChartBarEntry(label, buckets[index], buckets[index] > 0)
                    }
            }
            StatsPeriod.MONTH -> {
                // The last range runs to the real end of the target month, for example 26-28 in a
                // common-year February and 26-31 in March.
                val maxDayOfMonth = targetCal.getActualMaximum(Calendar.DAY_OF_MONTH)
                val ranges = listOf(1..5, 6..10, 11..15, 16..20, 21..25, 26..maxDayOfMonth)
                // -1 is in no range, so past months highlight no bar.
                val currentDay = if (offset == 0) nowCal.get(Calendar.DAY_OF_MONTH) else -1
                ranges.map { range ->
                    val sum = filtered.filter { item ->
                        val itemCal = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
                        itemCal.get(Calendar.DAY_OF_MONTH) in range
                    }.sumOf { it.price }
                    ChartBarEntry(
                        label = "${range.first}-${range.last}",
                        value = sum,
                        isHighlighted = currentDay in range
                    )
                }
            }
            StatsPeriod.YEAR -> {
                // -1 matches no month index, so past years highlight no bar.
                val currentMonth = if (offset == 0) nowCal.get(Calendar.MONTH) else -1
                (0..11).map { mIdx ->
                    val sum = filtered.filter { item ->
                        val itemCal = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
                        itemCal.get(Calendar.MONTH) == mIdx
                    }.sumOf { it.price }
                    ChartBarEntry(
                        label = shortMonthNames[mIdx],
                        value = sum,
                        isHighlighted = (mIdx == currentMonth)
                    )
                }
            }
        }

        // Categorize by room
        val roomMap = rooms.associateBy { it.id }
        // Groups by the stored room id, with blank ids placed under the "general" key. Labels
        // prefer the current room found by id, then the name stored on the first item, then a
        // general label. Share is the room's fraction of the period total; for example, 125 of 500
        // gives 0.25.
        val roomBreakdowns = filtered.groupBy { it.roomId.ifBlank { "general" } }
            .map { (roomId, items) ->
                val room = roomMap[roomId]
                val amount = items.sumOf { it.price }
                BreakdownEntry(
                    id = roomId,
                    label = room?.name ?: items.firstOrNull()?.roomName?.ifBlank { tr("عام للمنزل", "General for home") } ?: tr("عام للمنزل", "General for home"),
                    amount = amount,
                    count = items.size,
                    share = (if (total > 0) (amount / total).toFloat() else 0f),
                    colorHex = room?.colorHex ?: 0xFF0D5C63L,
                    iconKey = room?.iconKey ?: RoomIconOption.OTHER.key
                )
            }.sortedByDescending { it.amount }

        // Categorize by member
        val memberMap = members.associateBy { it.id }
        // Same rules as for rooms, keyed by member id with "all" for blank ids. Only ids that
        // occur in the period's purchases get an entry, so members without spending are absent.
        val memberBreakdowns = filtered.groupBy { it.memberId.ifBlank { "all" } }
            .map { (memberId, items) ->
                val member = memberMap[memberId]
                val amount = items.sumOf { it.price }
                BreakdownEntry(
                    id = memberId,
                    label = member?.name ?: items.firstOrNull()?.memberName?.ifBlank { tr("الجميع", "everyone") } ?: tr("الجميع", "everyone"),
                    amount = amount,
                    count = items.size,
                    share = (if (total > 0) (amount / total).toFloat() else 0f),
                    colorHex = member?.colorHex ?: 0xFFE09F3EL,
                    iconKey = member?.avatarKey ?: AvatarOption.PERSON.key
                )
            }.sortedByDescending { it.amount }

        // Categorize by purchase category — from the standard enumeration.
        val catPalette = listOf(0xFF0D5C63L, 0xFFE09F3EL, 0xFF3E7B5BL, 0xFFC85A32L, 0xFF4A6FA5L, 0xFF8E5572L)
        // groupBy keeps the order in which categories first appear in filtered, and colors are
        // assigned in that order before sorting by amount. A seventh category reuses the first
        // color, so a category's color can differ between periods.
        val categoryBreakdowns = filtered.groupBy { it.category.ifBlank { "other" } }
            .entries
            .mapIndexed { i, (catKey, items) ->
                val category = PurchaseCategory.fromKey(catKey)
                val amount = items.sumOf { it.price }
                BreakdownEntry(
                    id = catKey,
                    label = category.label,
                    amount = amount,
                    count = items.size,
                    share = (if (total > 0) (amount / total).toFloat() else 0f),
                    colorHex = catPalette[i % catPalette.size],
                    iconKey = catKey
                )
            }.sortedByDescending { it.amount }

        // filteredPurchases keeps the order of the purchases list it was filtered from.
        return PeriodStatsSnapshot(
            period = period,
            periodTitle = periodTitle,
            totalSpent = total,
            purchaseCount = count,
            averagePurchase = avg,
            maxSinglePurchase = maxVal,
            chartBars = chartBars,
            roomBreakdowns = roomBreakdowns,
            memberBreakdowns = memberBreakdowns,
            categoryBreakdowns = categoryBreakdowns,
            filteredPurchases = filtered
        )
    }

    // Builds the demo household shown in guest mode; purchase dates are placed relative to today.
    private fun createInitialGuestData(): HouseholdScreenData {
        // One fixed id is shared by every demo entity, so the seeded rooms, members, needs and
        // purchases all belong to this household.
        val hhId = "guest_household"
        // Uses the same trimming, fallback and 12-character limit as the currency in household
        // settings.
        val guestCurrency = defaultCurrency.trim()
            .ifBlank { tr("ر.س", "Rs") }
            .take(12)
        // The demo household has a single member uid and a fixed invite code, and guest mode
        // refuses joining by code anyway.
        val household = Household(
            id = hhId,
            name = tr("منزل العائلة (تجريبي)", "Family Home (Beta)"),
            ownerId = "guest",
            memberUids = listOf("guest"),
            inviteCode = "DEMO24",
            currency = guestCurrency,
            monthlyBudget = 5500.0
        )
        val rooms = listOf(
            HomeRoom("r_kitchen", hhId, name = tr("المطبخ", "the kitchen"), iconKey = "kitchen", colorHex = 0xFF0D5C63, createdAt = Timestamp(1800, 0)),
            HomeRoom("r_living", hhId, name = tr("غرفة المعيشة", "Living room"), iconKey = "living", colorHex = 0xFFE09F3E, createdAt = Timestamp(1000, 0)),
            HomeRoom("r_bedroom", hhId, name = tr("غرفة النوم", "Bedroom"), iconKey = "bedroom", colorHex = 0xFF4A6FA5, createdAt = Timestamp(700, 0)),
            HomeRoom("r_bathroom", hhId, name = tr("الحمام", "the bathroom"), iconKey = "bathroom", colorHex = 0xFF3E7B5B, createdAt = Timestamp(500, 0)),
            HomeRoom("r_kids", hhId, name = tr("غرفة الأطفال", "Children's room"), iconKey = "kids", colorHex = 0xFFC85A32, createdAt = Timestamp(900, 0)),
            HomeRoom("r_storage", hhId, name = tr("المخزن", "The store"), iconKey = "storage", colorHex = 0xFF8E5572, createdAt = Timestamp(600, 0))
        )
        val members = listOf(
            FamilyMember("m_dad", hhId, name = tr("أحمد", "Ahmed"), roleLabel = tr("الأب", "father"), avatarKey = "father", colorHex = 0xFF0D5C63, monthlyAllowance = 1200.0),
            FamilyMember("m_mom", hhId, name = tr("سارة", "pleasant"), roleLabel = tr("الأم", "the mom"), avatarKey = "mother", colorHex = 0xFFE09F3E, monthlyAllowance = 1200.0),
            FamilyMember("m_son", hhId, name = tr("عمر", "age"), roleLabel = tr("الابن", "Son"), avatarKey = "boy", colorHex = 0xFF4A6FA5, monthlyAllowance = 450.0),
            FamilyMember("m_daughter", hhId, name = tr("ليان", "Lian"), roleLabel = tr("الابنة", "Daughter"), avatarKey = "girl", colorHex = 0xFFC85A32, monthlyAllowance = 450.0)
        )
        // Each roomId and memberId must match an id in rooms or members, and roomName and
        // memberName repeat that entry's name, so renaming one means editing both places.
        val needs = listOf(
            NeedItem("n_1", hhId, title = tr("حليب طازج ولبن", "Fresh milk and yoghurt"), quantityLabel = tr("3 عبوات", "3 packs"), estimatedPrice = 36.0, roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), memberId = "m_mom", memberName = tr("سارة", "pleasant"), category = "groceries", priority = "urgent", status = "pending", note = tr("لإفطار العائلة", "For family breakfast")),
            NeedItem("n_2", hhId, title = tr("دفاتر وألوان مدرسية", "School notebooks and colors"), quantityLabel = tr("طقم كامل", "Complete set"), estimatedPrice = 75.0, roomId = "r_kids", roomName = tr("غرفة الأطفال", "Children's room"), memberId = "m_son", memberName = tr("عمر", "age"), category = "kids", priority = "urgent", status = "pending"),
            NeedItem("n_3", hhId, title = tr("منظف أرضيات ومعطر", "Floor cleaner and freshener"), quantityLabel = tr("عبوتان", "2 packs"), estimatedPrice = 48.0, roomId = "r_bathroom", roomName = tr("الحمام", "the bathroom"), memberId = "m_mom", memberName = tr("سارة", "pleasant"), category = "cleaning", priority = "normal", status = "pending"),
            NeedItem("n_4", hhId, title = tr("مصابيح LED موفرة", "LED lights are provided"), quantityLabel = tr("4 قطع", "4 pieces"), estimatedPrice = 64.0, roomId = "r_living", roomName = tr("غرفة المعيشة", "Living room"), memberId = "m_dad", memberName = tr("أحمد", "Ahmed"), category = "maintenance", priority = "normal", status = "pending"),
            NeedItem("n_5", hhId, title = tr("قهوة عربية وهيل", "Arabic coffee and cardamom"), quantityLabel = tr("1 كجم", "1 kg"), estimatedPrice = 95.0, roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), memberId = "m_dad", memberName = tr("أحمد", "Ahmed"), category = "groceries", priority = "low", status = "pending")
        )
        // A time earlier in the current month, never before the 1st.
        fun daysAgoInMonth(dayOfMonth: Int, daysAgo: Int, hour: Int): Long {
            val cal = Calendar.getInstance()
            // Clamped at the 1st: on the 3rd, four days ago gives the 1st. Early in a month
            // several demo purchases can therefore share that day, and they all still count toward
            // this month.
            cal.set(Calendar.DAY_OF_MONTH, (dayOfMonth - daysAgo).coerceAtLeast(1))
            // Hour and minute are set, but seconds and milliseconds keep the current time's
            // values. A time set later today than now still counts as today.
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, 20)
            return cal.timeInMillis.coerceAtLeast(0L)
        }
        // A time in an earlier month of the current year, never before January.
        fun monthsAgoInYear(monthOfYear: Int, monthsAgo: Int, day: Int): Long {
            val cal = Calendar.getInstance()
            // Clamped at January: in February, three months ago gives January. Early in the year
            // the older purchases collapse into January and stay within this year.
            cal.set(Calendar.MONTH, (monthOfYear - monthsAgo).coerceAtLeast(0))
            cal.set(Calendar.DAY_OF_MONTH, day.coerceIn(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
            cal.set(Calendar.HOUR_OF_DAY, 15)
            return cal.timeInMillis.coerceAtLeast(0L)
        }
        // Read once, so every demo date is computed against the same day and month.
        val nowCal = Calendar.getInstance()
        val dayOfMonth = nowCal.get(Calendar.DAY_OF_MONTH)
        val monthOfYear = nowCal.get(Calendar.MONTH)
        // Sorted newest first, as guest purchase edits keep it. With the offsets above, the first
        // two fall on today, the next four earlier this month or on the 1st, and the rest in
        // earlier months of this year where possible.
        val purchases = listOf(
            PurchaseItem(id = "p_1", householdId = hhId, title = tr("خضروات وفواكه طازجة", "Fresh vegetables and fruits"), price = 125.0, quantityLabel = tr("سلة أسبوعية", "Weekly basket"), roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), memberId = "m_dad", memberName = tr("أحمد", "Ahmed"), category = "groceries", purchasedAtMillis = daysAgoInMonth(dayOfMonth, 0, 10)),
            PurchaseItem(id = "p_2", householdId = hhId, title = tr("خبز ومخبوزات طازجة", "Fresh bread and pastries"), price = 28.0, quantityLabel = tr("4 أكياس", "4 bags"), roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), memberId = "m_mom", memberName = tr("سارة", "pleasant"), category = "groceries", purchasedAtMillis = daysAgoInMonth(dayOfMonth, 0, 17)),
            PurchaseItem(id = "p_3", householdId = hhId, title = tr("لحوم ودواجن للشهر", "Meat and poultry for the month"), price = 420.0, quantityLabel = tr("6 كجم", "6 kg"), roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), memberId = "m_dad", memberName = tr("أحمد", "Ahmed"), category = "groceries", purchasedAtMillis = daysAgoInMonth(dayOfMonth, 2, 13)),
            PurchaseItem(id = "p_4", householdId = hhId, title = tr("مسحوق غسيل ومنعم ملابس", "Washing powder and fabric softener"), price = 89.0, quantityLabel = tr("عبوة كبيرة", "Large package"), roomId = "r_bathroom", roomName = tr("الحمام", "the bathroom"), memberId = "m_mom", memberName = tr("سارة", "pleasant"), category = "cleaning", purchasedAtMillis = daysAgoInMonth(dayOfMonth, 4, 18)),
            PurchaseItem(id = "p_5", householdId = hhId, title = tr("مكواة بخار للملابس", "Garment steamer"), price = 260.0, quantityLabel = tr("جهاز واحد", "One device"), roomId = "r_bedroom", roomName = tr("غرفة النوم", "Bedroom"), memberId = "m_mom", memberName = tr("سارة", "pleasant"), category = "appliances", purchasedAtMillis = daysAgoInMonth(dayOfMonth, 6, 19)),
            PurchaseItem(id = "p_6", householdId = hhId, title = tr("فاتورة الإنترنت المنزلية", "Home internet bill"), price = 230.0, quantityLabel = tr("اشتراك شهري", "Monthly subscription"), roomId = "r_living", roomName = tr("غرفة المعيشة", "Living room"), memberId = "m_dad", memberName = tr("أحمد", "Ahmed"), category = "bills", purchasedAtMillis = daysAgoInMonth(dayOfMonth, 9, 11)),
            PurchaseItem(id = "p_7", householdId = hhId, title = tr("ألعاب وكتب تعليمية", "Educational games and books"), price = 175.0, quantityLabel = tr("3 قطع", "3 pieces"), roomId = "r_kids", roomName = tr("غرفة الأطفال", "Children's room"), memberId = "m_daughter", memberName = tr("ليان", "Lian"), category = "kids", purchasedAtMillis = monthsAgoInYear(monthOfYear, 1, 12)),
            PurchaseItem(id = "p_8", householdId = hhId, title = tr("مفارش وستائر لغرفة المعيشة", "Bedding and curtains for the living room"), price = 680.0, quantityLabel = tr("طقم كامل", "Complete set"), roomId = "r_living", roomName = tr("غرفة المعيشة", "Living room"), memberId = "m_mom", memberName = tr("سارة", "pleasant"), category = "furniture", purchasedAtMillis = monthsAgoInYear(monthOfYear, 2, 18)),
            PurchaseItem(id = "p_9", householdId = hhId, title = tr("صيانة مكيف غرفة النوم", "Bedroom air conditioner maintenance"), price = 310.0, quantityLabel = tr("خدمة كاملة", "Full service"), roomId = "r_bedroom", roomName = tr("غرفة النوم", "Bedroom"), memberId = "m_dad", memberName = tr("أحمد", "Ahmed"), category = "maintenance", purchasedAtMillis = monthsAgoInYear(monthOfYear, 3, 8))
        ).sortedByDescending { it.purchasedAtMillis }
        // The overview is computed the same way as after every guest edit, so the dashboard totals
        // start consistent with the seeded lists.
        return HouseholdScreenData(
            household = household,
            rooms = rooms,
            members = members,
            needs = needs,
            purchases = purchases,
            overview = computeOverview(needs, purchases)
        )
    }
}
