/*
 * Predicate that is true only for FirebaseFirestoreException values, including never for null.
 */
package com.example.ui.viewmodel

import com.google.firebase.firestore.FirebaseFirestoreException

private object FirestoreErrorFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is FirebaseFirestoreException
}
