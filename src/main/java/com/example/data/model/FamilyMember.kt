/*
 * Maps one family member Firestore document; every field has a default so the SDK can deserialize
 * it without arguments, and unknown stored fields are ignored.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class FamilyMember(
    @DocumentId
    val id: String = "",
    val householdId: String = "",
    val createdBy: String = "",
    val memberUids: List<String> = emptyList(),

    val name: String = "",
    val roleLabel: String = "", // "الأب", "الابن", "الأم" ...
    val avatarKey: String = "person",
    val colorHex: Long = 0xFFE09F3EL,
    val linkedUid: String? = null,
    val monthlyAllowance: Double = 0.0,

    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
