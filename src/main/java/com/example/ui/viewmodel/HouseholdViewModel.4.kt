package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.PurchaseItem
import com.example.data.model.UiState
import com.example.data.repository.HouseholdRepository
import com.example.i18n.tr
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HouseholdViewModel(
    private val repository: HouseholdRepository,
    initialGuestMode: Boolean = false
) : ViewModel() {
    /**
     * Guest mode is fixed at construction, so the source of screenState is chosen once and never
     * switches.
     */
    private val isGuestMode = initialGuestMode

    /**
     * With a buffer of one, tryEmit can queue one message while a collector is still busy. Any
     * further message in that window is dropped. With no collector at all, every message is
     * dropped.
     */
    private val _feedback = MutableSharedFlow<String>(extraBufferCapacity = 1)

    private val _isBusy = MutableStateFlow(false)
    private val _guestData = MutableStateFlow<HouseholdScreenData?>(null)

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last subscriber leaves, so
     * short gaps don't restart the repository queries. Until the first value arrives, the state is
     * Loading.
     */
    private val screenState: StateFlow<UiState<HouseholdScreenData>> =
        if (isGuestMode) {
            // In guest mode, the screen stays Loading until _guestData holds a value.
            _guestData.map { guest ->
                if (guest != null) {
                    UiState.Success(
                        data = guest,
                        isEmpty = guest.needs.isEmpty() && guest.purchases.isEmpty()
                    )
                } else {
                    UiState.Loading
                }
            }
        } else {
            repository.observeSignedInHousehold().map { household ->
                if (household == null) {
                    UiState.Loading
                } else {
                    // Needs and purchases are fetched one after the other on IO, and they are
                    // fetched again on every household emission.
                    val needs = withContext(Dispatchers.IO) {
                        repository.getNeedItems(household.id)
                    }
                    val purchases = withContext(Dispatchers.IO) {
                        repository.getPurchaseItems(household.id)
                    }
                    UiState.Success(
                        data = HouseholdScreenData(
                            household = household,
                            needs = needs,
                            purchases = purchases,
                            overview = computeOverview(needs, purchases)
                        ),
                        isEmpty = needs.isEmpty() && purchases.isEmpty()
                    )
                }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), UiState.Loading)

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
        // A missing room maps to the id "general", and a missing member maps to "all". Both guest
        // and signed-in saves store these.
        val rid = room?.id ?: "general"
        val rnm = room?.name ?: tr("عام للمنزل", "General for home")
        val mid = member?.id ?: "all"
        val mnm = member?.name ?: tr("الجميع", "everyone")

        // Guest mode keeps purchases in memory only
        if (isGuestMode) {
            // The title is trimmed and capped at 120 characters. A blank title is rejected before
            // any state changes.
            val clean = title.trim().take(120)
            if (clean.isEmpty()) {
                _feedback.tryEmit(tr("اسم المشتريات مطلوب", "Purchasing name required"))
                return
            }
            _guestData.value?.let { current ->
                val updated = if (existingPurchaseId.isNullOrBlank()) {
                    // Guest inputs are clamped. For example, a price of -5.0 becomes 0.0, a blank
                    // quantity becomes "1" and a negative timestamp becomes 0. A note that is
                    // blank after trimming is stored as null.
                    val item = PurchaseItem(
                        id = "guest_pur_${UUID.randomUUID()}",
                        householdId = current.household.id,
                        "guest",
                        title = clean,
                        price = price.coerceIn(0.0, 100_000_000.0),
                        quantityLabel = quantityLabel.trim().ifBlank { "1" }.take(40),
                        roomId = rid,
                        roomName = rnm,
                        purchasedByUserId = mid,
                        purchasedByName = mnm,
                        category = category,
                        purchasedAtMillis = purchasedAtMillis.coerceAtLeast(0L),
                        note = note?.trim()?.take(300)?.takeIf { it.isNotEmpty() }
                    )
                    // The new item is placed first and then the list is sorted newest first.
                    // Because the sort is stable, it stays ahead of purchases with the same
                    // timestamp.
                    listOf(item) + current.purchases
                } else {
                    // An id that matches no purchase leaves the list unchanged.
                    current.purchases.map {
                        if (it.id == existingPurchaseId) {
                            it.copy(
                                title = clean,
                                price = price.coerceIn(0.0, 100_000_000.0),
                                quantityLabel = quantityLabel.trim().ifBlank { "1" }.take(40),
                                roomId = rid,
                                roomName = rnm,
                                purchasedByUserId = mid,
                                purchasedByName = mnm,
                                category = category,
                                purchasedAtMillis = purchasedAtMillis.coerceAtLeast(0L),
                                note = note?.trim()?.take(300)?.takeIf { note -> note.isNotEmpty() }
                            )
                        } else it
                    }
                }.sortedByDescending { it.purchasedAtMillis }
                val updatedGuest = current.copy(purchases = updated)
                // The overview is recomputed from the updated lists so its totals match the
                // purchases shown.
                _guestData.value = updatedGuest.copy(overview = computeOverview(updatedGuest.needs, updatedGuest.purchases))
            }
            _feedback.tryEmit(
                if (existingPurchaseId == null) tr("تم تسجيل المشتريات بنجاح", "Purchases have been registered successfully")
                else tr("تم تحديث سجل الشراء", "Your purchase history has been updated")
            )
            return
        }

        // In signed-in mode, a call made while the state is not Success returns silently, with no
        // feedback.
        val household = (screenState.value as? UiState.Success)?.data?.household ?: return
        viewModelScope.launch {
            _isBusy.value = true
            val result = if (existingPurchaseId.isNullOrBlank()) {
                repository.addPurchase(
                    household = household,
                    title = title,
                    price = price,
                    quantityLabel = quantityLabel,
                    roomId = rid,
                    roomName = rnm,
                    purchasedByUserId = mid,
                    purchasedByName = mnm,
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
                    roomId = rid,
                    roomName = rnm,
                    purchasedByUserId = mid,
                    purchasedByName = mnm,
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
                // When the exception has no localized message, a generic text is shown instead.
                _feedback.tryEmit(it.localizedMessage ?: tr("تعذر حفظ المشتريات", "Unable to save purchases"))
            }
        }
    }

    fun deletePurchase(purchaseId: String) {
        if (isGuestMode) {
            // Deleting an unknown id leaves the purchases unchanged.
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
}
