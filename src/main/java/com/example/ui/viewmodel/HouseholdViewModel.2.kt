package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.NeedItem
import com.example.data.model.StatsPeriod
import com.example.data.model.UiState
import com.example.data.repository.HouseholdRepository
import com.example.i18n.tr
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class HouseholdViewModel constructor(
    internal val repository: HouseholdRepository = HouseholdRepository(),
    private val isGuestMode: Boolean = false
) : ViewModel() {

    /**
     * Stays null until guest data is set; every guest edit is a no-op while it is null.
     */
    private val _guestData = MutableStateFlow<HouseholdScreenData?>(null)

    private val _isBusy = MutableStateFlow(false)

    // Whether the signed-in user is a bootstrap admin; passed on to the repository observers.
    private val _isBootstrappedAdmin = MutableStateFlow(false)

    /**
     * Extra buffer lets tryEmit return without suspending; once 16 messages wait for a slow
     * collector, further tryEmit calls drop the message and return false.
     */
    private val _feedback = MutableSharedFlow<String>(extraBufferCapacity = 16)

    private val _selectedStatsPeriod = MutableStateFlow(StatsPeriod.Daily)
    /**
     * Never positive, because shiftStatsOffset caps it at 0; e.g. offset -2 with delta +5 becomes
     * 0.
     */
    private val _statsOffset = MutableStateFlow(0)

    private lateinit var screenState: StateFlow<UiState<HouseholdScreenData>>

    lateinit var statsSnapshot: StateFlow<PeriodStatsSnapshot>
        private set

    internal fun observeHouseholdBundle(hhId: String): Flow<UiState<HouseholdScreenData>> {
        // Read once when the bundle is built, so a later change to the admin flag does not affect
        // flows already returned.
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
                UiState.Loading
            } else {
                // Households shared by more than one member get a background job.
                if (household.memberUids.size > 1) {
                    viewModelScope.launch {
                        repository.migrateFlatPathsIntoHousehold(hhId = household.id)
                    }
                }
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
            // Falls back to the raw exception when unwrapFirestoreError gives nothing;
            // cancellations that it does not map are rethrown, not shown as an error state.
            val cause = mapped ?: e
            Log.w("HouseholdVM", "Error observing household bundle", cause)
            emit(
                UiState.Error(
                    cause.localizedMessage
                        ?: tr("حدث خطأ أثناء تحميل بيانات المنزل", "An error occurred while loading home data")
                )
            )
        }
    }

    /**
     * Changing the period always restarts the offset at 0.
     */
    fun selectStatsPeriod(period: StatsPeriod) { _selectedStatsPeriod.value = period; _statsOffset.value = 0 }
    fun shiftStatsOffset(delta: Int) { _statsOffset.value = (_statsOffset.value + delta).coerceAtMost(0) }

    // Applies a change to the guest data and recomputes its overview; does nothing without guest data.
    private inline fun updateGuest(transform: (HouseholdScreenData) -> HouseholdScreenData) {
        val current = _guestData.value ?: return
        val next = transform(current)
        // Overview is recomputed after every guest change so it matches the edited needs and
        // purchases.
        _guestData.value = next.copy(overview = computeOverview(next.needs, next.purchases))
    }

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
        // Without a room or member, the fixed ids "general" and "all" are stored with translated
        // display names.
        val roomId = room?.id ?: "general"
        val roomName = room?.name ?: tr("عام للمنزل", "General for home")
        val memberId = member?.id ?: "all"
        val memberName = member?.name ?: tr("الجميع", "everyone")
        if (isGuestMode) {
            // Guest titles are trimmed and cut to 120 characters; a blank title is rejected before
            // any data changes.
            val clean = title.trim().take(120)
            if (clean.isEmpty()) { _feedback.tryEmit(tr("اسم الاحتياج مطلوب", "Need name required")); return }
            updateGuest { guest ->
                if (existingNeedId.isNullOrBlank()) {
                    // Guest needs get a random "guest_need_" id and start as "pending". Price is
                    // clamped to 0..10,000,000 (e.g. -5 becomes 0), a blank quantity becomes "1"
                    // and is cut to 40 characters, and a note is cut to 300 characters, with an
                    // empty note stored as null.
                    val item = NeedItem(
                        id = "guest_need_${UUID.randomUUID()}",
                        householdId = guest.household.id,
                        addedByUid = "guest",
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
                    // New items go first, so the list runs newest to oldest.
                    guest.copy(needs = listOf(item) + guest.needs)
                } else {
                    guest.copy(
                        needs = guest.needs.map {
                            // If no need has this id the list stays the same, yet the update
                            // message is still emitted.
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
        // Precondition: screenState must be initialised, or this read throws; until the bundle is
        // in the Success state the call does nothing.
        val household = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            // Busy covers only the repository call.
            _isBusy.value = true
            val result = if (existingNeedId.isNullOrBlank()) {
                repository.addNeed(
                    household = household.household,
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
                    householdId = household.household.id,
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
            // Failures without a localized message fall back to a generic save error.
            result.exceptionOrNull()?.let {
                _feedback.tryEmit(
                    it.localizedMessage ?: tr("تعذر حفظ الاحتياج", "The requirement could not be saved")
                )
            }
        }
    }

}
