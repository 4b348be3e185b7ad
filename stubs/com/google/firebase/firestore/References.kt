// Stand-in for Cloud Firestore written for this project (in-memory client and server together).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Points at the document at [path], whether or not it exists. */
class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    /** Full slash-separated path, e.g. "households/h1". */
    val path: String,
) {
    /** Last segment of [path]. */
    val id: String = path.substringAfterLast('/')

    /** The sub-collection [name] of this document. */
    fun collection(name: String): CollectionReference =
        CollectionReference(firestore, checkPath("$path/$name", collection = true))

    /** The current state of the document; check [DocumentSnapshot.exists]. */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.store.snapshot(path))

    /** Replaces the whole document with [data], creating it if needed. */
    fun set(data: Map<String, Any?>): Task<Void> =
        firestore.store.commit(listOf(Write(path, Write.Kind.SET, data)))

    /** Overwrites the given top-level fields; fails with NOT_FOUND if the document is missing. */
    fun update(data: Map<String, Any?>): Task<Void> =
        firestore.store.commit(listOf(Write(path, Write.Kind.UPDATE, data)))

    /** Removes the document; succeeds also when it does not exist. */
    fun delete(): Task<Void> = firestore.store.commit(listOf(Write(path, Write.Kind.DELETE)))
}

/** Documents of one collection, optionally filtered and limited; each call returns a new query. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val arrayContains: List<Pair<String, Any?>> = emptyList(),
    private val maxCount: Long? = null,
) {
    /** Keeps documents whose list field [field] holds [value]. */
    fun whereArrayContains(field: String, value: Any?): Query =
        Query(firestore, collectionPath, arrayContains + (field to normalize(value)), maxCount)

    /** Keeps at most the first [n] documents (by id). */
    fun limit(n: Long): Query = Query(firestore, collectionPath, arrayContains, n)

    /** The matching documents now. */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    internal fun snapshot(): QuerySnapshot = firestore.store.query(collectionPath, maxCount) { data ->
        arrayContains.all { (field, value) -> (data[field] as? List<*>)?.contains(value) == true }
    }
}

/** A collection at [path]; as a [Query] it returns all its documents. */
class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    /** Full slash-separated path, e.g. "households/h1/needs". */
    val path: String,
) : Query(firestore, path) {
    /** Last segment of [path]. */
    val id: String = path.substringAfterLast('/')

    /** A document with a new random 20-character id (nothing is written yet). */
    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    /** The document [id] of this collection. */
    fun document(id: String): DocumentReference =
        DocumentReference(firestore, checkPath("$path/$id", collection = false))

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
