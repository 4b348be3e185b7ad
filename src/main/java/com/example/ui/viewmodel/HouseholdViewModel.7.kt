package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.data.model.UiState
import com.example.data.repository.HouseholdRepository
import com.example.i18n.tr
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.Calendar
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HouseholdViewModel : ViewModel() {
    private val repository: HouseholdRepository

    private val _isBusy = MutableStateFlow(false)
    private val _isAdmin = MutableStateFlow(false)

    /**
     * The buffer of 8 lets tryEmit hand off messages without suspending while collectors lag; with
     * no collector, a message is dropped.
     */
    private val _feedback = MutableSharedFlow<String>(extraBufferCapacity = 8)

    val screenState: StateFlow<UiState<HouseholdScreenData>>

    fun populateAdminSampleData() {
        if (!_isAdmin.value) {
            return
        }
        // Seeding needs the loaded household, rooms and members, so nothing happens until the
        // screen state is Success.
        val currentData = (screenState.value as? UiState.Success)?.data ?: return

        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.seedDemoDataForTesting(
                household = currentData.household,
                rooms = currentData.rooms,
                members = currentData.members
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
    private fun unwrapFirestoreError(error: Throwable): FirebaseFirestoreException? {
        return generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
    }

    private fun computeOverview(needs: List<NeedItem>, purchases: List<PurchaseItem>): DashboardOverview {
        // Periods use the device's default time zone, so a purchase near midnight can land on a
        // different day.
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR)
        val currentMonth = now.get(Calendar.MONTH)
        val currentDay = now.get(Calendar.DAY_OF_YEAR)

        var spentToday = 0.0
        var spentMonth = 0.0
        var spentYear = 0.0

        // One Calendar is reused for every purchase instead of allocating one per item.
        val calendar = Calendar.getInstance()
        purchases.forEach { purchase ->
            calendar.timeInMillis = purchase.purchasedAtMillis
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_YEAR)

            // Each check nests inside the previous one, so the same month or day-of-year in
            // another year is never counted. A 12.5 purchase made today adds 12.5 to all three
            // totals.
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

        // Only pending needs count. urgentRequests is a subset of pendingRequests, and
        // unassignedCost sums their estimated prices.
        val pendingNeeds = needs.filter { it.status == "pending" }
        return DashboardOverview(
            todaySpending = spentToday,
            monthlySpending = spentMonth,
            yearlySpending = spentYear,
            pendingRequests = pendingNeeds.size,
            urgentRequests = pendingNeeds.count { it.priority == "urgent" },
            unassignedCost = pendingNeeds.sumOf { it.estimatedPrice }
        )
    }
}
