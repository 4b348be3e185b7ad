/*
 * Wraps one family member and a delete callback into a no-argument handler that deletes that
 * member.
 */
package com.example.ui.screens

import com.example.data.model.FamilyMember

internal class FamilyMemberDeleteAction(
    private val onDeleteMember: (FamilyMember) -> Unit,
    private val member: FamilyMember,
) : () -> Unit {
    override fun invoke() {
        onDeleteMember(member)
    }
}
