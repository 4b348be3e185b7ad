/*
 * Turns each Firestore query snapshot into one complete, sorted list of FamilyMember objects and
 * emits it downstream, so every snapshot produces exactly one list.
 */
package com.example.data.repository

import com.example.data.model.FamilyMember
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class MembersSnapshotMapper(
    private val downstream: FlowCollector<List<FamilyMember>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE fills pending server timestamps with a local estimate instead of null, so a
        // member that was just written still has a createdAt to sort by; sortedBy is stable, so
        // members with equal or missing times keep their snapshot order.
        val members = value.toObjects(FamilyMember::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Oldest first; members without a creation time go last
        downstream.emit(members.sortedBy { it.createdAt?.toDate()?.time ?: Long.MAX_VALUE })
    }
}
