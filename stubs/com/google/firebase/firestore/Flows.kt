// Stand-in for Cloud Firestore written for this project (in-memory client and server together).
package com.google.firebase.firestore

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/** The document now, then again after every commit that changes it. */
fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = observe(firestore.store) { firestore.store.snapshot(path) }

/** The query result now, then again after every commit that changes it. */
fun Query.snapshots(): Flow<QuerySnapshot> = observe(firestore.store) { snapshot() }

/**
 * Emits [read] at once and after each commit when the result differs from the last one sent;
 * conflated, and the listener is removed when the flow is closed.
 */
private fun <T : Any> observe(store: Store, read: () -> T): Flow<T> = callbackFlow {
    val guard = Any()
    var last: T? = null
    // Reading and sending under one lock keeps a stale read from being sent after a newer one.
    val listener: () -> Unit = {
        synchronized(guard) {
            val current = read()
            if (current != last) {
                last = current
                trySend(current)
            }
        }
    }
    store.addListener(listener)
    listener()
    awaitClose { store.removeListener(listener) }
}.conflate()
