/*
 * Maps one admin Firestore document; every field has a default so the SDK can deserialize it
 * without constructor arguments.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are ignored, and null timestamps are filled with server time on write.
 */
@IgnoreExtraProperties
data class AdminRecord(
    @DocumentId
    val id: String = "",
    val userId: String = "", // UID الأدمن
    val email: String = "",
    val displayName: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
