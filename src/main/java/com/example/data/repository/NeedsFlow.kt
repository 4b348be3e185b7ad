/*
 * Presents a stream of Firestore query snapshots as a stream of need-item lists, with each
 * snapshot passed through a new NeedsSnapshotMapper into the caller's collector.
 */
package com.example.data.repository

import com.example.data.model.NeedItem
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NeedsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<NeedItem>> {
    override suspend fun collect(collector: FlowCollector<List<NeedItem>>) {
        source.collect(NeedsSnapshotMapper(collector))
    }
}
