/*
 * Predicate object that returns true only for FirebaseFirestoreException instances, so null gives
 * false.
 */
package com.example.data.repository

import com.google.firebase.firestore.FirebaseFirestoreException

internal object FirestoreExceptionFilter : (Any?) -> Boolean {
    override fun invoke(e: Any?): Boolean = e is FirebaseFirestoreException
}
