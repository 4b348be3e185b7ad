// Stand-in for Cloud Firestore written for this project (in-memory client and server together).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/** Collects writes and applies them together on [commit], all or nothing. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    /** Queues a replacement of the document with [data]. */
    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += Write(documentRef.path, Write.Kind.SET, data) }

    /** Queues an update of top-level fields; the commit fails if the document is then missing. */
    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += Write(documentRef.path, Write.Kind.UPDATE, data) }

    /** Applies the queued writes in order; fails with NOT_FOUND (writing nothing) on a bad update. */
    fun commit(): Task<Void> = firestore.store.commit(writes.toList())
}
