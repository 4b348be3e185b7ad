/*
 * Firestore-mapped record of one household purchase; every field has a default, giving the
 * no-argument constructor the SDK needs to deserialize it.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are ignored on read; id comes from the document's own ID, and null
 * timestamps are filled by the server on write.
 */
@IgnoreExtraProperties
data class PurchaseItem(
    @DocumentId val id: String = "",
    val householdId: String = "",
    val createdBy: String = "",
    val memberUids: List<String> = emptyList(),
    val title: String = "",
    val price: Double = 0.0,
    val quantityLabel: String = "1",
    val roomId: String = "",
    val roomName: String = "",
    val memberId: String = "",
    val memberName: String = "",
    val category: String = "groceries",
    val purchasedAtMillis: Long = 0L,
    val sourceNeedId: String? = null,
    val note: String? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)
