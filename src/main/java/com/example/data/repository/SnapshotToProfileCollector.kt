/*
 * Forwards one converted UserProfile downstream for each snapshot received.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotToProfileCollector(private val downstream: FlowCollector<UserProfile?>) :
    FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // toObject gives null for a missing document; ESTIMATE fills pending server timestamps
        // with local estimates.
        downstream.emit(
            value.toObject(
                UserProfile::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
        )
    }
}
