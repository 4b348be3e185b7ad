/*
 * Reports a failed rooms list stream by handing the error to the repository's unwrapAndLog as a
 * LIST operation on the stored path and uid.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.model.HomeRoom
import kotlinx.coroutines.flow.FlowCollector

internal class RoomsErrorHandler(
    private val repository: HouseholdRepository,
    private val path: String,
    private val uid: String
) : suspend (FlowCollector<List<HomeRoom>>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<HomeRoom>>, error: Throwable) {
        repository.unwrapAndLog(error, OperationType.LIST, path, uid)
    }
}
