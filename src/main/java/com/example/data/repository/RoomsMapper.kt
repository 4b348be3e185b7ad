/*
 * Turns each Firestore query snapshot into a room list sorted oldest first by creation time and
 * passes it on to the wrapped collector.
 */
package com.example.data.repository

import com.example.data.model.HomeRoom
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class RoomsMapper(
    private val collector: FlowCollector<List<HomeRoom>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate instead of null.
        val list = value.toObjects(HomeRoom::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Rooms without a creation time sort last.
        val sorted = list.sortedBy { it.createdAt?.toDate()?.time ?: Long.MAX_VALUE }
        // With creation times 50, none and 20, the emitted order is 20, 50, then the room without
        // one.
        collector.emit(sorted)
    }
}
