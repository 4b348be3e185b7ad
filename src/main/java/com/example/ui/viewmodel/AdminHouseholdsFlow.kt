/*
 * Emits every household to administrators and an empty list to everyone else, into the caller's
 * flow collector.
 */
package com.example.ui.viewmodel

import com.example.data.model.Household
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<Household>>.emitAdminHouseholds(
    viewModel: HouseholdViewModel,
    isAdmin: Boolean
) {
    val flow = if (isAdmin) {
        // If the admin query fails, one empty list is emitted in place of the error and the flow
        // then ends.
        viewModel.repository.observeAllHouseholdsForAdmin().catch { emit(emptyList()) }
    } else {
        flowOf(emptyList())
    }
    emitAll(flow)
}
