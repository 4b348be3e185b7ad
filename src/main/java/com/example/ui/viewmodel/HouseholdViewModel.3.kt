package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.FamilyMember
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.data.model.UiState
import com.example.data.repository.HouseholdRepository
import com.example.i18n.tr
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Each action has two paths: guest mode edits the in-memory _guestData, otherwise the repository
 * is called using the household from the loaded screen state.
 */
class HouseholdViewModel : ViewModel() {
    val repository = HouseholdRepository()
    private val isGuestMode: Boolean

    private val _guestData = MutableStateFlow<HouseholdScreenData?>(null)
    private val _isBusy = MutableStateFlow(false)

    private val _feedback = MutableSharedFlow<String>()

    private val screenState: StateFlow<UiState<HouseholdScreenData>>

    fun markNeedPurchased(need: NeedItem, actualPrice: Double, purchasedAtMillis: Long, buyer: FamilyMember?) {
        // Buyer fallback order is the chosen buyer, then the need's own member, then "all" when
        // the need has no member.
        val buyerId = buyer?.id ?: if (need.memberId.isBlank()) "all" else need.memberId
        val buyerName = buyer?.name ?: if (need.memberName.isBlank()) tr("الجميع", "everyone") else need.memberName
        if (isGuestMode) {
            // Guest data lives only in memory; the feedback is shown even when nothing is loaded yet
            val data = _guestData.value
            if (data != null) {
                val updatedNeeds = data.needs.map {
                    if (it.id == need.id) it.copy(status = "purchased") else it
                }
                // The price is clamped to 0..100,000,000, so -5.0 is stored as 0.0, and a blank
                // quantity label becomes "1".
                val newPurchase = PurchaseItem(
                    id = "guest_pur_" + UUID.randomUUID(),
                    householdId = data.household.id,
                    memberId = "guest",
                    title = need.title,
                    price = actualPrice.coerceIn(0.0, 100_000_000.0),
                    quantity = need.quantityLabel.ifBlank { "1" },
                    roomId = need.roomId,
                    roomName = need.roomName,
                    buyerId = buyerId,
                    buyerName = buyerName,
                    category = need.category,
                    purchasedAt = purchasedAtMillis,
                    needId = need.id,
                    note = need.note
                )
                val updatedPurchases = listOf(newPurchase) + data.purchases
                // The new purchase is put first before sorting; sortedByDescending is stable, so
                // on a purchasedAt tie it stays ahead of older entries.
                val sortedPurchases = updatedPurchases.sortedByDescending { it.purchasedAt }
                val updatedData = data.copy(needs = updatedNeeds, purchases = sortedPurchases)
                // The overview is recomputed from the updated needs and purchases so the totals
                // match the edited lists.
                _guestData.value = updatedData.copy(
                    overview = computeOverview(updatedData.needs, updatedData.purchases)
                )
            }
            _feedback.tryEmit(tr("تم تسجيل الشراء وإضافته للمصاريف", "The purchase was recorded and added to expenses"))
            return
        }
        // Outside guest mode nothing happens, and no feedback is sent, until the screen state is
        // Success.
        val data = (screenState.value as? UiState.Success)?.data ?: return
        viewModelScope.launch {
            // The busy flag is set only around the repository call; the feedback is sent after it
            // is cleared.
            _isBusy.value = true
            val result = repository.markNeedAsPurchased(
                household = data.household,
                need = need,
                actualPrice = actualPrice,
                purchasedAt = purchasedAtMillis,
                buyerId = buyerId,
                buyerName = buyerName
            )
            _isBusy.value = false
            if (result.isSuccess) {
                _feedback.tryEmit(tr("تم تسجيل الشراء وإضافته للمصاريف", "The purchase was recorded and added to expenses"))
            }
            // A failure shows the exception's message, with a generic text when it has none.
            result.exceptionOrNull()?.let { 
                _feedback.tryEmit(it.localizedMessage ?: tr("تعذر إتمام عملية الشراء", "The purchase could not be completed")) 
            }
        }
    }

    fun reopenNeed(needId: String) {
        if (isGuestMode) {
            val data = _guestData.value
            if (data != null) {
                val updatedNeeds = data.needs.map {
                    // Reopening only resets the status; the purchase recorded for this need stays
                    // in the list.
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
                // An unknown id leaves the list unchanged, yet the removal message is still sent.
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

}
