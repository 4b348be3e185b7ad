// Stand-in for Cloud Firestore written for this project (in-memory client and server together).
package com.google.firebase.firestore

/** Placeholder values that the store resolves while applying a write. */
sealed class FieldValue {

    /** Becomes the commit time. */
    internal object ServerTimestampValue : FieldValue()

    /** Becomes the existing list plus those [elements] it does not already hold. */
    internal class ArrayUnionValue(val elements: List<Any?>) : FieldValue()

    companion object {
        /** Sentinel replaced by [com.google.firebase.Timestamp.now] when the write is applied. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue

        /** Sentinel that adds each of [elements] to the stored list unless it is already there. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnionValue(elements.toList())
    }
}
