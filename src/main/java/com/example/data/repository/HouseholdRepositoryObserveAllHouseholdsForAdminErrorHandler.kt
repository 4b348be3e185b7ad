/*
 * Turns a failure in the admin all-households stream into a log call. Calling invoke with a
 * collector and an error forwards the error to unwrapAndLog, tagged as a LIST operation with the
 * path and uid fixed at construction.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.model.Household
import kotlinx.coroutines.flow.FlowCollector

/**
 * Error-handling logic for observing all households for admin use.
 *
 * This handler:
 * - Logs the error through [HouseholdRepository.unwrapAndLog]
 *   with `OperationType.LIST` and the provided `path`
 */
internal class HouseholdRepositoryObserveAllHouseholdsForAdminErrorHandler(
    private val repository: HouseholdRepository,
    private val path: String,
    private val uid: String,
) {

    /**
     * Handles an exception that occurred while observing all households for an admin.
     *
     * This function hands the error to the repository, which does not return normally.
     */
    suspend operator fun invoke(
        collector: FlowCollector<List<Household>>,
        error: Throwable,
    ) {
        // Nothing is emitted to the collector here; what follows the logging is decided inside
        // unwrapAndLog.
        repository.unwrapAndLog(
            error = error,
            operationType = OperationType.LIST,
            path = path,
            userId = uid
        )
    }
}
