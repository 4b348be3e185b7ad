package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.Household
import com.example.data.model.StatsPeriod
import com.example.data.model.UiState
import com.example.data.repository.HouseholdRepository
import com.example.i18n.tr
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.ExperimentalCoroutinesApi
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
import kotlinx.coroutines.launch

/**
 * The flatMapLatest calls below are experimental coroutines API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class HouseholdViewModel(
    private val repository: HouseholdRepository,
    private val currentUser: FirebaseUser?,
    private val defaultCurrency: String = tr("ر.س", "Rs")
) : ViewModel() {

    private companion object {
        const val TAG = "HouseholdVM"
        /**
         * Upstream flows stay active for 5 s after the last collector leaves, so a brief
         * resubscribe such as a configuration change reuses them instead of restarting.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }

    val isGuestMode: Boolean = currentUser == null
    /**
     * Seeded only in guest mode; signed-in users never read this flow.
     */
    private val _guestData = MutableStateFlow<HouseholdScreenData?>(
        if (isGuestMode) createInitialGuestData() else null
    )
    private val _activeHouseholdId = MutableStateFlow<String?>(null)
    private val _initError = MutableStateFlow<String?>(null)
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()
    /**
     * Never reassigned here, so only a bootstrapped admin gets the all-households list; a
     * profile-based admin only raises _isAdmin.
     */
    private val _isBootstrappedAdmin = MutableStateFlow(repository.isBootstrappedAdmin(currentUser))
    /**
     * Starts equal to the bootstrapped flag and is widened by the profile's admin flag once a
     * household is loaded.
     */
    private val _isAdmin = MutableStateFlow(repository.isBootstrappedAdmin(currentUser))
    val isAdmin: StateFlow<Boolean> = _isAdmin.asStateFlow()
    val allHouseholdsForAdmin: StateFlow<List<Household>> = _isBootstrappedAdmin
        .flatMapLatest { ok -> if (ok) repository.observeAllHouseholds() else kotlinx.coroutines.flow.flowOf(emptyList<Household>()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyList())

    /**
     * The buffer of 8 lets tryEmit succeed from non-suspending code; with no collector, a message
     * is dropped.
     */
    private val _feedback = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val feedback: SharedFlow<String> = _feedback.asSharedFlow()

    private val _selectedStatsPeriod = MutableStateFlow(StatsPeriod.MONTH)
    val selectedStatsPeriod: StateFlow<StatsPeriod> = _selectedStatsPeriod.asStateFlow()

    private val _statsOffset = MutableStateFlow(0)
    val statsOffset: StateFlow<Int> = _statsOffset.asStateFlow()

    init {
        if (!isGuestMode) {
            bootstrapUserHousehold()
        }
    }

    val screenState: StateFlow<UiState<HouseholdScreenData>> = if (isGuestMode) {
        _guestData
            .map { data -> UiState.Success(data ?: createInitialGuestData()) }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
                initialValue = UiState.Success(_guestData.value ?: createInitialGuestData())
            )
    } else {
        // Paired and deduplicated, so the per-household pipeline restarts only when the id or the
        // error actually changes.
        combine(
            _activeHouseholdId,
            _initError
        ) { householdId, initError ->
            householdId to initError
        }.distinctUntilChanged()
            .flatMapLatest { (householdId, initError) ->
                when {
                    // An init error is shown only while no household is known; once an id is set,
                    // the error is ignored.
                    householdId == null && initError != null -> {
                        flowOf(UiState.Error(initError))
                    }

                    householdId == null -> flowOf(UiState.Loading)

                    else -> combine(
                        _isBootstrappedAdmin,
                        repository.observeCurrentUserInfo(),
                        repository.observeHouseholdProfile()
                    ) { isBootstrapped, fsUser, fsHousehold ->
                        val effectiveIsAdmin = isBootstrapped || (fsUser?.isAdmin == true)
                        // Side effect inside the combine keeps isAdmin in step with the screen
                        // state.
                        _isAdmin.value = effectiveIsAdmin
                        Triple(effectiveIsAdmin, fsUser, fsHousehold)
                    }.flatMapLatest { (effectiveIsAdmin, fsUser, fsHousehold) ->
                        combine(
                            combine(
                                repository.observeRooms(householdId),
                                repository.observeMembers(householdId),
                                repository.observePurchases(householdId),
                                repository.observeSettings(householdId)
                            ) { rooms, membersFromMembersCol, purchases, settings ->
                                // Fall back to the members stored on the household profile
                                val allMembers = if (membersFromMembersCol.isNotEmpty()) {
                                    membersFromMembersCol
                                } else {
                                    // Used only when the members collection is empty, e.g. before
                                    // it is populated.
                                    fsHousehold?.members.orEmpty()
                                }.map { dto -> dto.toDomain() }

                                // The array order must match the index casts below: rooms,
                                // members, purchases, settings.
                                arrayOf(rooms, allMembers, purchases, settings)
                            },
                            repository.observePendingInvitationsCount(householdId)
                        ) { arr, invitationsCount ->
                            val rooms = arr[0] as List<HomeRoom>
                            val members = arr[1] as List<FamilyMember>
                            val purchases = arr[2] as List<PurchaseItem>
                            val settings = arr[3] as UserSettings

                            // Widened to UiState so the catch below can emit Error into the same
                            // flow.
                            UiState.Success(
                                HouseholdScreenData(
                                    householdId = householdId,
                                    householdName = fsHousehold?.name ?: "Home",
                                    isGuest = false,
                                    currentUserId = currentUser?.uid ?: "guest_local",
                                    currentUserName = fsUser?.name ?: currentUser?.displayName ?: "Guest",
                                    members = members,
                                    rooms = rooms,
                                    purchases = purchases,
                                    settings = settings,
                                    isAdmin = effectiveIsAdmin,
                                    pendingNotificationsCount = invitationsCount
                                )
                            ) as UiState<HouseholdScreenData>
                        }
                    }.catch { throwable ->
                        val msg = throwable.localizedMessage ?: tr(
                            "تعذر تحميل بيانات المنزل",
                            "Failed to load household data"
                        )
                        // After this, the branch emits nothing more until the id/error pair
                        // changes.
                        emit(UiState.Error(msg))
                    }
                }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
                initialValue = UiState.Loading
            )
    }

    private val statsSnapshot: StateFlow<PeriodStatsSnapshot> =
        combine(
            screenState,
            _selectedStatsPeriod,
            _statsOffset
        ) { state, period, offset ->
            val data = (state as? UiState.Success)?.data
            // Until data loads, an empty snapshot still carries the selected period.
            if (data != null) computePeriodStatistics(data.purchases, data.rooms, data.members, period, offset)
            else PeriodStatsSnapshot(period = period)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = PeriodStatsSnapshot()
        )

    fun retryBootstrap() {
        if (isGuestMode) {
            resetGuestDemoData()
        } else {
            // Clearing the error first returns the screen to Loading while no household id is set.
            _initError.value = null
            bootstrapUserHousehold()
        }
    }

    fun resetGuestDemoData() {
        // Signed-in users have no demo data to reset.
        if (!isGuestMode) return
        _guestData.value = createInitialGuestData()
        _feedback.tryEmit(
            tr(
                "تمت إعادة ضبط البيانات التجريبية",
                "The experimental data has been reset"
            )
        )
    }

    private fun bootstrapUserHousehold() {
        val user = currentUser ?: return
        viewModelScope.launch {
            // A separate child coroutine, so name enforcement neither delays nor fails household
            // setup; errors are only logged.
            launch {
                runCatching {
                    repository.enforceCurrentUserNameIfAdmin()
                }.onFailure {
                    Log.d(TAG, "enforceCurrentUserNameIfAdmin failed: ${it.message}")
                }
            }
            val result = repository.ensureUserAndHousehold(user)
            result
                .onSuccess { householdId ->
                    _activeHouseholdId.value = householdId
                    // Profile changes are followed only after the first household id is set.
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

    private fun observeProfileHouseholdChanges() {
        val user = currentUser ?: return
        viewModelScope.launch {
            repository.observeUserProfile(user.uid)
                .catch { e: Throwable ->
                    Log.d(TAG, "observeUserProfile failed: ${e.message}")
                }
                .collect { userDto ->
                    val profileHouseholdId = userDto?.activeHouseholdId?.takeIf { id -> id.isNotBlank() }
                    val oldId = _activeHouseholdId.value
                    // A blank or unchanged profile id leaves the current household in place; a
                    // real switch also clears any stale error.
                    if (profileHouseholdId != null && profileHouseholdId != oldId) {
                        _activeHouseholdId.value = profileHouseholdId
                        _initError.value = null
                    }
                }
        }
    }

}
