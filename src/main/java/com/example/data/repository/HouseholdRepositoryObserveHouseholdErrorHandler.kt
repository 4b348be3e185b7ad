/*
 * Forwards a failure from the single-household stream to unwrapAndLog as a GET operation, using
 * the path and optional uid given at construction.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.model.Household
import kotlinx.coroutines.flow.FlowCollector

/**
 * Error handler responsible for processing failures that occur while observing a single household.
 *
 * Used by `HouseholdRepository.observeHousehold()` to unwrap and log the error.
 */
internal class HouseholdRepositoryObserveHouseholdErrorHandler(
    private val repository: HouseholdRepository,
    private val path: String,
    private val uid: String?,
) {

    suspend operator fun invoke(
        collector: FlowCollector<Household?>,
        error: Throwable,
    ) {
        // The uid may be null, unlike in the admin list handler, and is passed on unchanged; the
        // collector receives nothing.
        repository.unwrapAndLog(
            error = error,
            operationType = OperationType.GET,
            path = path,
            userId = uid
        )
    }
}
