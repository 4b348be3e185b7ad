/*
 * Holds one household purchase request as Firestore maps it, with every property defaulted so the
 * SDK can build it without arguments.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown document fields are skipped on read, and category and priority hold the keys of
 * PurchaseCategory and NeedPriority, whose defaults match GROCERIES and NORMAL.
 */
@IgnoreExtraProperties
data class NeedItem(
    @DocumentId
    val id: String = "",
    val householdId: String = "",
    val createdBy: String = "",
    val memberUids: List<String> = emptyList(),
    val title: String = "",
    val quantityLabel: String = "1",
    val estimatedPrice: Double = 0.0,
    val roomId: String = "",
    val roomName: String = "",
    val memberId: String = "",
    val memberName: String = "",
    val category: String = "groceries",
    val priority: String = "normal", // urgent, normal, low
    val status: String = "pending",
    val note: String? = null,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
