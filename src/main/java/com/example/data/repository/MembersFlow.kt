/*
 * Presents a stream of Firestore query snapshots as a stream of family-member lists: each collect
 * subscribes to the source and sends every snapshot through a new MembersSnapshotMapper into the
 * caller's collector.
 */
package com.example.data.repository

import com.example.data.model.FamilyMember
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MembersFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<FamilyMember>> {
    override suspend fun collect(collector: FlowCollector<List<FamilyMember>>) {
        source.collect(MembersSnapshotMapper(collector))
    }
}
