/*
 * Maps each Firestore document snapshot from upstream into a Household, emitting one value per
 * snapshot in arrival order.
 */
package com.example.data.repository

import com.example.data.model.Household
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HouseholdRepositoryObserveHouseholdFlow(
    private val upstream: Flow<DocumentSnapshot>
) : Flow<Household?> {
    override suspend fun collect(collector: FlowCollector<Household?>) {
        upstream
            .collect { snapshot ->
                // Yields null when the document does not exist, so observers see null rather than
                // an error; pending server timestamps use local estimates.
                val household = snapshot.toObject(
                    Household::class.java,
                    DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
                )
                collector.emit(household)
            }
    }
}
