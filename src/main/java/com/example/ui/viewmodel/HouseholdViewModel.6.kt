package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.DashboardOverview
import com.example.data.model.UiState
import com.example.data.repository.AuthRepository
import com.example.data.repository.HouseholdRepository
import com.example.i18n.tr
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Opt-in is needed because flatMapLatest is marked experimental.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class HouseholdViewModel(
    private val authRepository: AuthRepository,
    private val repository: HouseholdRepository,
    application: Application
) : ViewModel() {

    private val lastHouseholdPrefs = application.getSharedPreferences(
        "home_need_list_prefs",
        Context.MODE_PRIVATE
    )

    /**
     * Guest mode is read once, at construction. Later changes to currentUser switch screenState's
     * branch, but every action method keeps following this captured value.
     */
    private val isGuestMode = authRepository.currentUser.value.isOfflineGuest

    private val _guestData = MutableStateFlow(if (isGuestMode) createSampleHouseholdData() else null)
    private val _activeHouseholdId = MutableStateFlow<String?>(
        if (isGuestMode) DEFAULT_HOUSEHOLD_ID else null
    )
    private val _isBusy = MutableStateFlow(false)
    private val _isAdmin = MutableStateFlow(false)
    /**
     * A buffer of one lets the non-suspending tryEmit calls below succeed while a collector is
     * busy. Replay is 0, so a message emitted with no subscriber is dropped.
     */
    private val _feedback = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * flatMapLatest cancels the previous user's repository flows when currentUser changes.
     * WhileSubscribed(5_000) keeps the upstream alive for 5 seconds after the last subscriber
     * leaves, so a quick resubscribe reuses it.
     */
    private val screenState: StateFlow<UiState<HouseholdScreenData>> = authRepository.currentUser.flatMapLatest { user ->
        when {
            user.isOfflineGuest -> {
                _isAdmin.value = false
                combine(_guestData, _activeHouseholdId, _isBusy) { guest, active, busy ->
                    when {
                        // The busy flag shows only while the active id matches the guest
                        // household.
                        guest != null -> UiState.Success(guest, isBusy = busy && active == guest.household.id)
                        active == null -> UiState.Loading
                        else -> UiState.Error("Guest household was not initialized.")
                    }
                }
            }

            user.isSignedIn -> {
                repository.observeCurrentMembershipAccess()
                    .catch { throwable ->
                        emit(
                            HouseholdRepository.CurrentHouseholdAccess(
                                household = null,
                                isAdmin = false,
                                error = throwable.localizedMessage
                                    ?: "Unable to detect the current household permissions."
                            )
                        )
                    }
                    .flatMapLatest { access ->
                    _isAdmin.value = access.isAdmin
                    // When there is no household, the screen gets a single Error. The repository's
                    // own error text is preferred over the generic one.
                    if (access.household == null) {
                        flowOf<UiState<HouseholdScreenData>>(
                            UiState.Error(
                                access.error
                                    ?: "Unable to open the current household."
                            )
                        )
                    } else {
                        val householdId = access.household.id
                        val appDataFlow = combine(
                            repository.observeMembers(householdId),
                            repository.observeNeeds(householdId),
                            repository.observePurchases(householdId)
                        ) { members, needs, purchases ->
                            Triple(members, needs, purchases)
                        }

                        // Admins observe every thought in the household. Other members observe
                        // only their own, keyed by user.id.
                        val remindersFlow = if (access.isAdmin) {
                            repository.observeThoughts(householdId)
                        } else {
                            repository.observeThoughtsForUser(householdId, user.id)
                        }

                        val financeFlow = combine(
                            repository.observeAccounts(householdId),
                            repository.observeBankTransactions(householdId),
                            repository.observeFinanceProfile(householdId)
                        ) { accounts, transactions, finance ->
                            Triple(accounts, transactions, finance)
                        }

                        // The first Success appears only after all five sources have emitted at
                        // least once.
                        combine(
                            appDataFlow,
                            remindersFlow,
                            financeFlow,
                            _isBusy,
                            _feedback.onStart { emit("") }
                        ) { appData, thoughts, finance, busy, feedback ->
                            Triple(appData, thoughts, finance) to Pair(busy, feedback)
                        }.map { (rawData, extras) ->
                            val (appData, thoughts, finance) = rawData
                            val (members, needs, purchases) = appData
                            val (accounts, transactions, profile) = finance
                            val (busy, feedback) = extras
                            val household = access.household
                            val data = HouseholdScreenData(
                                household = household,
                                members = members,
                                needs = needs,
                                purchases = purchases,
                                thoughts = thoughts,
                                accounts = accounts,
                                transactions = transactions,
                                monthlyIncome = profile.monthlyIncome,
                                monthlySavingsGoal = profile.monthlySavingsGoal,
                                financialNotes = profile.financialNotes,
                                overview = computeOverview(needs, purchases)
                            )
                            // Feedback is attached as a message only when non-blank. This covers
                            // the initial "" seed.
                            if (feedback.isBlank()) {
                                UiState.Success(data, isBusy = busy)
                            } else {
                                UiState.Success(data, message = feedback, isBusy = busy)
                            }
                        }.catch { throwable ->
                            emit(
                                UiState.Error(
                                    throwable.localizedMessage ?: "Unable to load household data."
                                )
                            )
                        }
                    }
                    }
            }

            else -> {
                // A user who is neither a guest nor signed in stays in Loading indefinitely.
                _isAdmin.value = false
                flowOf(UiState.Loading)
            }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = UiState.Loading
    )

    /**
     * This projects the screen state down to its overview. Errors keep only their message, and
     * Loading passes straight through.
     */
    val homeState: StateFlow<UiState<DashboardOverview>> = screenState.map { state ->
        when (state) {
            is UiState.Loading -> UiState.Loading
            is UiState.Success -> {
                if (state.data.household.id == ADMIN_UNASSIGNED_HOUSEHOLD_ID) {
                    // No household assigned yet: show an empty dashboard.
                    UiState.Success(
                        data = DashboardOverview(
                            totalNeeds = 0,
                            shoppingNeeds = 0,
                            totalPurchases = 0,
                            totalSpent = 0.0,
                            estimatedBudget = 0.0,
                            pendingNeeds = emptyList(),
                            recentPurchases = emptyList()
                        )
                    )
                } else {
                    UiState.Success(
                        data = state.data.overview,
                        message = state.message,
                        isBusy = state.isBusy
                    )
                }
            }
            is UiState.Error -> UiState.Error(state.message)
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = UiState.Loading
    )

    fun deleteMember(memberId: String) {
        if (isGuestMode) {
            _guestData.value?.let { data ->
                val updatedMembers = data.members.filterNot { it.id == memberId }
                _guestData.value = data.copy(
                    members = updatedMembers,
                    overview = computeOverview(data.needs, data.purchases)
                )
            }
            // Guest feedback is emitted even when _guestData is null and nothing was removed.
            _feedback.tryEmit(
                tr("تم حذف فرد العائلة", "The family member has been deleted")
            )
            return
        }

        // The action does nothing, with no feedback, unless household data has loaded
        // successfully.
        val state = screenState.value
        if (state !is UiState.Success) return
        val householdId = state.data.household.id
        viewModelScope.launch {
            val result = repository.deleteMember(householdId, memberId)
            result.onSuccess {
                _feedback.tryEmit(
                    tr("تم حذف فرد العائلة", "The family member has been deleted")
                )
            }
            // Exactly one of onSuccess or exceptionOrNull fires, so exactly one message is
            // emitted.
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(
                    it.localizedMessage
                        ?: tr("تعذر الحذف", "Unable to delete")
                )
            }
        }
    }

    fun updateHouseholdSettings(
        name: String,
        currency: String,
        monthlyBudget: Double
    ) {
        if (isGuestMode) {
            // The name is trimmed and capped at 80 characters. A name that is empty after trimming
            // is rejected before any change is made.
            val cleanName = name.trim().take(80)
            if (cleanName.isEmpty()) {
                _feedback.tryEmit(
                    tr("اسم المنزل مطلوب", "House name required")
                )
                return
            }
            // Currency falls back to a localized default when blank and is capped at 12
            // characters. The budget is clamped to 0..100,000,000, so -5 becomes 0.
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
            // The busy flag spans only the repository call. It is cleared before the result is
            // inspected.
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

        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.joinHouseholdByInviteCode(code)
            _isBusy.value = false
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
        // Only admins may switch, and only to a non-blank id that differs from the current one.
        // Otherwise the call is a silent no-op.
        if (!_isAdmin.value || householdId.isBlank() || householdId == _activeHouseholdId.value) return
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.switchActiveHousehold(householdId)
            _isBusy.value = false
            result.onSuccess {
                // The active id is updated only after the repository reports success. A failed
                // switch leaves it unchanged.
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

}
