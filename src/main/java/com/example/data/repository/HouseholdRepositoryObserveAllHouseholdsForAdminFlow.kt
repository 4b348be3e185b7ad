/*
 * Maps a stream of Firestore query snapshots into household lists for admin observers, emitting
 * one list per snapshot with the most recently updated first.
 */
package com.example.data.repository

import com.example.data.model.Household
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HouseholdRepositoryObserveAllHouseholdsForAdminFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<Household>> {
    override suspend fun collect(collector: FlowCollector<List<Household>>) {
        upstream
            .collect { snapshot ->
                // Pending server timestamps are read as local estimates. A null updatedAt counts
                // as 0, so updates 5, null and 9 come out as 9, 5, null.
                val households = snapshot.toObjects(
                    Household::class.java,
                    DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
                ).sortedByDescending { it.updatedAt?.toDate()?.time ?: 0L }
                collector.emit(households)
            }
    }
}
