/*
 * Handles a failure in the family-member list stream by passing the error to the repository's
 * unwrapAndLog, tagged as a LIST operation with the stored path and uid.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.model.FamilyMember
import kotlinx.coroutines.flow.FlowCollector

internal class MembersErrorHandler(
    private val repository: HouseholdRepository,
    private val path: String,
    private val uid: String
) {
    suspend operator fun invoke(collector: FlowCollector<List<FamilyMember>>, e: Throwable) {
        repository.unwrapAndLog(e, OperationType.LIST, path, uid)
    }
}
