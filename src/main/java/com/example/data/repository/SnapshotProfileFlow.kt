/*
 * Maps a flow of document snapshots to nullable UserProfile values lazily; each collect subscribes
 * to the source through a converting collector.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotProfileFlow(private val source: Flow<DocumentSnapshot>) : Flow<UserProfile?> {
    override suspend fun collect(collector: FlowCollector<UserProfile?>) =
        source.collect(SnapshotToProfileCollector(collector))
}
