package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.UiState
import com.example.data.repository.HouseholdRepository
import com.example.i18n.tr
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HouseholdViewModel(private val repository: HouseholdRepository) : ViewModel() {

    private val isGuestMode: Boolean

    /**
     * Stays null until a guest snapshot is set; guest edits are dropped while it is null.
     */
    private val _guestData = MutableStateFlow<HouseholdScreenData?>(null)
    private val _isBusy = MutableStateFlow(false)
    /**
     * tryEmit never suspends: with a collector, up to 8 undelivered messages wait in the buffer
     * and further ones are dropped. With no collector, messages are lost because nothing is
     * replayed.
     */
    private val _feedback = MutableSharedFlow<String>(extraBufferCapacity = 8)

    val screenState: StateFlow<UiState<HouseholdScreenData>>

    fun saveRoom(
        roomId: String?,
        name: String,
        iconKey: String,
        colorHex: Long,
        monthlyBudget: Double
    ) {
        // Guest mode only edits the in-memory snapshot.
        if (isGuestMode) {
            // Trims, then keeps at most 60 characters, so "  Kitchen  " becomes "Kitchen" and an
            // all-space name is rejected below.
            val cleanName = name.trim().take(60)
            if (cleanName.isEmpty()) {
                _feedback.tryEmit(tr("اسم الغرفة مطلوب", "Room name required"))
                return
            }
            // If no snapshot is loaded, nothing is stored, but the confirmation below is still
            // emitted.
            _guestData.value?.let { current ->
                val updatedRooms = if (roomId.isNullOrBlank()) {
                    // A random UUID keeps new guest ids unique within the snapshot; the budget is
                    // clamped to 0..100,000,000, so -50.0 becomes 0.0.
                    current.rooms + HomeRoom(
                        id = "guest_room_${UUID.randomUUID()}",
                        householdId = current.household.id,
                        ownerUid = "guest",
                        name = cleanName,
                        iconKey = iconKey,
                        colorHex = colorHex,
                        monthlyBudget = monthlyBudget.coerceIn(0.0, 100_000_000.0)
                    )
                } else {
                    // Order is kept. An id not in the list leaves the rooms unchanged.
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
                // The overview is rebuilt on every guest edit from the snapshot's needs and
                // purchases.
                _guestData.value = updated.copy(overview = computeOverview(updated.needs, updated.purchases))
            }
            _feedback.tryEmit(
                if (roomId == null) tr("تمت إضافة الغرفة", "Room added")
                else tr("تم تحديث الغرفة", "The room has been updated")
            )
            return
        }

        // Signed-in edits need a loaded Success state; otherwise the call returns with no
        // feedback. Name and budget go to the repository as given, untrimmed and unclamped.
        val current = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            // Busy covers only the repository call and is cleared before any feedback is emitted.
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

    fun deleteRoom(roomId: String) {
        if (isGuestMode) {
            // Removes every room with this id. An unknown id leaves the list as it was.
            _guestData.value?.let { current ->
                val updated = current.copy(rooms = current.rooms.filterNot { it.id == roomId })
                _guestData.value = updated.copy(overview = computeOverview(updated.needs, updated.purchases))
            }
            _feedback.tryEmit(tr("تم حذف الغرفة", "The room has been deleted"))
            return
        }

        val current = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            // Unlike the save calls, delete does not set the busy flag.
            repository.deleteRoom(current.household.id, roomId)
                .onSuccess {
                    _feedback.tryEmit(tr("تم حذف الغرفة", "The room has been deleted"))
                }.onFailure { error ->
                    _feedback.tryEmit(error.localizedMessage ?: tr("تعذر الحذف", "Unable to delete"))
                }
        }
    }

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
            // A blank role falls back to the localized default, and the result is capped at 40
            // characters.
            val cleanRole = roleLabel.trim().ifBlank {
                tr("عضو العائلة", "Family member")
            }.take(40)
            _guestData.value?.let { current ->
                val updatedMembers = if (memberId.isNullOrBlank()) {
                    // Members follow the same rules as guest rooms: a random id, and the allowance
                    // clamped to 0..100,000,000.
                    current.members + FamilyMember(
                        id = "guest_member_${UUID.randomUUID()}",
                        householdId = current.household.id,
                        ownerUid = "guest",
                        name = cleanName,
                        role = cleanRole,
                        avatarKey = avatarKey,
                        colorHex = colorHex,
                        monthlyAllowance = monthlyAllowance.coerceIn(0.0, 100_000_000.0)
                    )
                } else {
                    current.members.map { member ->
                        if (member.id == memberId) {
                            member.copy(
                                name = cleanName,
                                role = cleanRole,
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

        // As with rooms, this returns silently unless the screen is in Success state.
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

}
