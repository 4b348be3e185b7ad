/*
 * Logs a failed profile observation as a warning, using the unwrapped Firestore error when one is
 * found.
 */
package com.example.ui.viewmodel

import android.util.Log
import java.util.concurrent.CancellationException

internal fun HouseholdViewModel.logProfileObservationError(error: Throwable) {
    val firestoreError = unwrapFirestoreError(error)
    // A cancellation is rethrown so it is not swallowed, unless unwrapFirestoreError found an
    // error inside it.
    if (firestoreError == null && error is CancellationException) {
        throw error
    }
    Log.w("HouseholdVM", "Profile observation failed", firestoreError ?: error)
}
