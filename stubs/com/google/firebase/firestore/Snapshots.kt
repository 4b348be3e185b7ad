// Stand-in for Cloud Firestore written for this project (in-memory client and server together).
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/** The state of one document when it was read; [exists] is false for a missing document. */
class DocumentSnapshot internal constructor(
    private val path: String,
    private val data: Map<String, Any?>?,
) {
    /** How unresolved server timestamps read; here they are resolved on write, so all act alike. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    /** Last segment of the document path. */
    val id: String = path.substringAfterLast('/')

    fun exists(): Boolean = data != null

    /** The String stored in [field], or null when absent; throws if it holds another type. */
    fun getString(field: String): String? = data?.get(field) as String?

    /** The document mapped onto a new [cls] instance, or null when it does not exist. */
    fun <T : Any> toObject(cls: Class<T>): T? = data?.let { mapToObject(cls, id, it) }

    /** Same as [toObject]; [serverTimestampBehavior] changes nothing here. */
    @Suppress("UNUSED_PARAMETER")
    fun <T : Any> toObject(cls: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? =
        toObject(cls)

    override fun equals(other: Any?): Boolean =
        other is DocumentSnapshot && other.path == path && other.data == data

    override fun hashCode(): Int = 31 * path.hashCode() + data.hashCode()
}

/** The result of a query: matching documents in id order. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    /** Every document mapped onto a new [cls] instance. */
    fun <T : Any> toObjects(cls: Class<T>): List<T> = documents.mapNotNull { it.toObject(cls) }

    /** Same as [toObjects]; [serverTimestampBehavior] changes nothing here. */
    @Suppress("UNUSED_PARAMETER")
    fun <T : Any> toObjects(
        cls: Class<T>,
        serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior,
    ): List<T> = toObjects(cls)

    override fun equals(other: Any?): Boolean = other is QuerySnapshot && other.documents == documents

    override fun hashCode(): Int = documents.hashCode()
}

/**
 * Creates [cls] with its no-arg constructor, then sets each instance field from the stored
 * field of the same name (the @DocumentId field gets [id]); other fields keep their defaults.
 */
internal fun <T : Any> mapToObject(cls: Class<T>, id: String, data: Map<String, Any?>): T {
    val obj = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (field in cls.declaredFields) {
        if (Modifier.isStatic(field.modifiers)) continue
        val value = when {
            field.isAnnotationPresent(DocumentId::class.java) -> id
            data.containsKey(field.name) -> convert(data[field.name], field)
            else -> continue
        }
        field.isAccessible = true
        field.set(obj, value)
    }
    return obj
}

/** [value] as the type of [field], widening stored Long/Double numbers; throws if it cannot fit. */
private fun convert(value: Any?, field: Field): Any? {
    val type = field.type
    val converted: Any? = when {
        value == null -> if (type.isPrimitive) null else return null
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType ->
            (value as? Number)?.toDouble()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType ->
            value as? Long ?: (value as? Int)?.toLong()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType ->
            value as? Int ?: (value as? Long)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
        type == Boolean::class.javaPrimitiveType -> value as? Boolean
        value is List<*> && type.isAssignableFrom(ArrayList::class.java) -> ArrayList(value)
        type.isInstance(value) -> value
        else -> null
    }
    return converted ?: throw IllegalArgumentException(
        "Cannot put ${value?.javaClass?.simpleName} into field '${field.name}' " +
            "(${type.simpleName}) of ${field.declaringClass.simpleName}"
    )
}
