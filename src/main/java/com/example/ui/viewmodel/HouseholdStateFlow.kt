/*
 * Wraps a nullable screen-data flow as a UiState flow, mapping values through
 * HouseholdStateCollector.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HouseholdStateFlow(
    private val source: Flow<HouseholdScreenData?>,
) : Flow<UiState<HouseholdScreenData>> {
    override suspend fun collect(collector: FlowCollector<UiState<HouseholdScreenData>>) {
        // Every collect call starts a new collection of source.
        source.collect(HouseholdStateCollector(collector))
    }
}
