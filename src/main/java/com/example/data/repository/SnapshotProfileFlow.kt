package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotProfileFlow(private val source: Flow<*>) : Flow<UserProfile?> {
    /**
     * The cast is erased, so each element is only checked when SnapshotToProfileCollector receives
     * it.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<UserProfile?>): Unit =
        (source as Flow<DocumentSnapshot>).collect(SnapshotToProfileCollector(collector))
}
