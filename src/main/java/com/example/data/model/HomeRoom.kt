/*
 * Firestore model for one room; defaults on every property let documents be read into it.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are ignored; id is taken from the document path, and null timestamps get
 * server time on write.
 */
@IgnoreExtraProperties
data class HomeRoom(
    @DocumentId val id: String = "",
    val householdId: String = "",
    val createdBy: String = "",
    val memberUids: List<String> = emptyList(),
    val name: String = "",
    val iconKey: String = "living",
    val colorHex: Long = 0xFF0D5C63,
    val monthlyBudget: Double = 0.0,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
