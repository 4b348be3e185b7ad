/*
 * Comparator that puts later purchasedAtMillis values ahead of earlier ones.
 */
package com.example.ui.viewmodel

import com.example.data.model.PurchaseItem

// Orders purchases newest first.
internal class MarkNeedPurchasedComparator : Comparator<Any?> {    override fun compare(a: Any?, b: Any?): Int {
        // Equal timestamps return zero, so those items keep no defined order between them;
        // elements must be PurchaseItem.
        return compareValues(
            (b as PurchaseItem).purchasedAtMillis,
            (a as PurchaseItem).purchasedAtMillis
        )
    }
}
