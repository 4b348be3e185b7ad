/*
 * Routes a failure from observing a user profile to the repository's unwrapAndLog, tagged as a GET
 * on the path and uid fixed at construction.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveUserProfileErrorHandler(
    private val repository: HouseholdRepository,
    private val path: String,
    private val uid: String
) {
    // Logs the failure and rethrows it; unwrapAndLog never returns normally.
    suspend operator fun invoke(collector: FlowCollector<UserProfile?>, e: Throwable) {
        repository.unwrapAndLog(e, OperationType.GET, path, uid)
    }
}
