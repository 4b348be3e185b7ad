/*
 * Sets the view model's admin flag from the repository's admin check for this user.
 */
package com.example.ui.viewmodel

import com.google.firebase.auth.FirebaseUser

internal suspend fun HouseholdViewModel.ensureAdminFlag(user: FirebaseUser) {
    val adminCheck = repository.checkAndEnsureAdmin(user)
    // A failed check leaves the earlier flag as it was.
    if (adminCheck.isSuccess) {
        _isAdmin.value = adminCheck.getOrThrow()
    }
}
