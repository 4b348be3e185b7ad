/*
 * Shows each String emitted into this collector as a snackbar. Because emit suspends until that
 * snackbar finishes, messages appear one after another.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
