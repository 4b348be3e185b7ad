/*
 * Turns each Firestore query snapshot into a purchase list sorted newest first and passes it on to
 * the wrapped collector.
 */
package com.example.data.repository

import com.example.data.model.PurchaseItem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class PurchasesMapper(
    private val collector: FlowCollector<List<PurchaseItem>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate instead of null.
        val items = value.toObjects(PurchaseItem::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // For example, purchasedAtMillis values 100, 300 and 200 are emitted as 300, 200, 100, and
        // equal values keep their snapshot order.
        val sorted = items.sortedByDescending { it.purchasedAtMillis }
        collector.emit(sorted)
    }
}
