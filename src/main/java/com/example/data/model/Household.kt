/*
 * Firestore model for a household, mapped with the same annotations as the room model.
 */
package com.example.data.model

import com.example.i18n.tr
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Without a stored currency, the default is computed by tr each time an instance is built, not
 * fixed once.
 */
@IgnoreExtraProperties
data class Household(
    @DocumentId val id: String = "",
    val name: String = "",
    val ownerId: String = "",
    val memberUids: List<String> = emptyList(),
    val inviteCode: String = "",
    val currency: String = tr("ر.س", "Rs"),
    val monthlyBudget: Double = 5000.0,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
