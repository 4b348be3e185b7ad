// Stand-in for Cloud Firestore written for this project (in-memory client and server together).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.TreeMap

/** Entry point to one in-memory database; each database id has its own, shared process-wide. */
class FirebaseFirestore private constructor() {

    internal val store = Store()

    /** The collection at [path] (odd number of segments, e.g. "households/h1/needs"). */
    fun collection(path: String): CollectionReference =
        CollectionReference(this, checkPath(path, collection = true))

    /** The document at [path] (even number of segments, e.g. "households/h1/needs/n1"). */
    fun document(path: String): DocumentReference =
        DocumentReference(this, checkPath(path, collection = false))

    /** A new, empty batch of writes. */
    fun batch(): WriteBatch = WriteBatch(this)

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        /** The database named [databaseId], created empty on first use. */
        @JvmStatic
        fun getInstance(databaseId: String): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(databaseId) { FirebaseFirestore() } }
    }
}

/** Returns [path] if it has no empty segments and an odd (collection) or even (document) count. */
internal fun checkPath(path: String, collection: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() } && (segments.size % 2 == 1) == collection) {
        "Invalid ${if (collection) "collection" else "document"} path: '$path'"
    }
    return path
}

/** Converts a value to its stored form: Int to Long, Float to Double, collections copied. */
internal fun normalize(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is List<*> -> value.map(::normalize)
    is Map<*, *> -> value.entries.associate { it.key.toString() to normalize(it.value) }
    else -> value
}

/** One write of a commit; [data] is ignored for a delete. */
internal class Write(val path: String, val kind: Kind, data: Map<String, Any?> = emptyMap()) {
    enum class Kind { SET, UPDATE, DELETE }

    val data: Map<String, Any?> = data.toMap()
}

/** The server side: documents by path, plus the listeners told about every commit. */
internal class Store {
    private val lock = Any()

    /** Sorted by path, so each collection's documents follow one another in id order. */
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val listeners = LinkedHashSet<() -> Unit>()

    fun snapshot(path: String): DocumentSnapshot = synchronized(lock) { DocumentSnapshot(path, docs[path]) }

    /** Documents directly in [collectionPath] that pass [filter], in id order, at most [limit]. */
    fun query(collectionPath: String, limit: Long?, filter: (Map<String, Any?>) -> Boolean): QuerySnapshot {
        val prefix = "$collectionPath/"
        val found = synchronized(lock) {
            docs.tailMap(prefix).entries.asSequence()
                .takeWhile { it.key.startsWith(prefix) }
                .filter { it.key.indexOf('/', prefix.length) < 0 && filter(it.value) }
                .take(limit?.coerceIn(0, Int.MAX_VALUE.toLong())?.toInt() ?: Int.MAX_VALUE)
                .map { DocumentSnapshot(it.key, it.value) }
                .toList()
        }
        return QuerySnapshot(found)
    }

    fun addListener(listener: () -> Unit) = synchronized(lock) { listeners += listener }

    fun removeListener(listener: () -> Unit) = synchronized(lock) { listeners -= listener }

    /**
     * Applies [writes] in order, all or nothing: an update of a missing document fails the
     * whole commit with NOT_FOUND. Listeners are called afterwards, outside the lock.
     */
    fun commit(writes: List<Write>): Task<Void> {
        val toNotify: List<() -> Unit>
        synchronized(lock) {
            val now = Timestamp.now()
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            for (write in writes) {
                val current = if (write.path in staged) staged[write.path] else docs[write.path]
                staged[write.path] = when (write.kind) {
                    Write.Kind.SET -> write.data.mapValues { resolve(it.value, null, now) }
                    Write.Kind.UPDATE -> current?.plus(write.data.mapValues { resolve(it.value, current[it.key], now) })
                        ?: return Tasks.forException(
                            FirebaseFirestoreException(
                                "No document to update: ${write.path}",
                                FirebaseFirestoreException.Code.NOT_FOUND,
                            )
                        )
                    Write.Kind.DELETE -> null
                }
            }
            for ((path, data) in staged) if (data == null) docs.remove(path) else docs[path] = data
            toNotify = listeners.toList()
        }
        toNotify.forEach { it() }
        return Tasks.forResult(null)
    }

    /** Stored form of a written value, with sentinels resolved against the [old] value. */
    private fun resolve(value: Any?, old: Any?, now: Timestamp): Any? = when (value) {
        is FieldValue.ServerTimestampValue -> now
        is FieldValue.ArrayUnionValue -> (old as? List<*>).orEmpty().toMutableList().also { list ->
            value.elements.map(::normalize).forEach { if (it !in list) list += it }
        }
        else -> normalize(value)
    }
}
