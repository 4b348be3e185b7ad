/*
 * Copies each emitted profile's active household id into the view model's active household state.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

private class ActiveHouseholdCollector(
    private val viewModel: HouseholdViewModel
) : FlowCollector<UserProfile?> {
        override suspend fun emit(value: UserProfile?) {
            val newHhId = value?.activeHouseholdId
            // A null profile, a blank id or an unchanged id leaves the current value untouched.
            if (!newHhId.isNullOrBlank() && newHhId != viewModel._activeHouseholdId.value) {
                viewModel._activeHouseholdId.value = newHhId
            }
        }
    }
