/*
 * Suspends until the snackbar showing the localized "copied" message, with the code appended, is
 * dismissed or times out.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

import com.example.i18n.tr

internal suspend fun showInvitationCodeCopied(
    snackbarHostState: SnackbarHostState,
    code: String,
) {
    snackbarHostState.showSnackbar(
        tr("تم نسخ رمز الدعوة: $code", "Invitation code copied:$code")
    )
}
