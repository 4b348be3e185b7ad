/*
 * Picks the state stream for one (householdId, error) pair and forwards all its values to the
 * collector.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun HouseholdViewModel.transformLatestBundle(
    collector: FlowCollector<UiState<HouseholdScreenData>>,
    pair: Pair<String?, String?>,
) {
    val householdId = pair.first
    val bundleError = pair.second
    val innerFlow = when {
        // An error takes precedence, so the id is ignored whenever one is present.
        bundleError != null -> flowOf(UiState.Error(bundleError))
        householdId.isNullOrBlank() -> flowOf(UiState.Loading)
        else -> observeHouseholdBundle(householdId)
    }
    collector.emitAll(innerFlow)
}
