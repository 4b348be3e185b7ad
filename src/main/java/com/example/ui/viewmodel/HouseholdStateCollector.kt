/*
 * Adapts nullable screen data into UiState values and forwards each one to the downstream
 * collector.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

internal class HouseholdStateCollector(
    private val downstream: FlowCollector<UiState<HouseholdScreenData>>,
) : FlowCollector<HouseholdScreenData?> {
    override suspend fun emit(value: HouseholdScreenData?) {
        // Null maps to Loading.
        downstream.emit(if (value != null) UiState.Success(value) else UiState.Loading)
    }
}
