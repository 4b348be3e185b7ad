/*
 * Exposes a flow of Firestore query snapshots as a flow of room lists; each collect wraps the
 * caller's collector in a new RoomsMapper.
 */
package com.example.data.repository

import com.example.data.model.HomeRoom
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoomsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<HomeRoom>> {
    override suspend fun collect(collector: FlowCollector<List<HomeRoom>>) {
        source.collect(RoomsMapper(collector))
    }
}
