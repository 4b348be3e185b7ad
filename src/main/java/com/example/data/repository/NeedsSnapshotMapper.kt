/*
 * Turns each Firestore query snapshot into one newest-first list of NeedItem objects and emits it
 * downstream.
 */
package com.example.data.repository

import com.example.data.model.NeedItem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class NeedsSnapshotMapper(
    private val downstream: FlowCollector<List<NeedItem>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate, so a new item still sorts by
        // time; a null time becomes 0L and sorts after real times, with ties keeping snapshot
        // order.
        val needs = value.toObjects(NeedItem::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Newest first; items without a creation time go last
        downstream.emit(needs.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L })
    }
}
