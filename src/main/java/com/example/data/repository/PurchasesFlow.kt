/*
 * Exposes a flow of Firestore query snapshots as a flow of purchase lists; each collect wraps the
 * caller's collector in a new PurchasesMapper.
 */
package com.example.data.repository

import com.example.data.model.PurchaseItem
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PurchasesFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<PurchaseItem>> {
    override suspend fun collect(collector: FlowCollector<List<PurchaseItem>>) {
        source.collect(PurchasesMapper(collector))
    }
}
