/*
 * Firestore model for an invite to a household.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Null timestamps are set by the server on write; id mirrors the document id rather than a stored
 * field.
 */
@IgnoreExtraProperties
data class HouseholdInvite(
    @DocumentId val id: String = "",
    val householdId: String = "",
    val householdName: String = "",
    val ownerId: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
