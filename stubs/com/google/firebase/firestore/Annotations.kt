// Stand-in for Cloud Firestore written for this project (in-memory client and server together).
package com.google.firebase.firestore

/** Marks the field that receives the document id when a snapshot is mapped to an object. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class DocumentId

/**
 * Marks a timestamp field filled by the server. Here every write already resolves
 * [FieldValue.serverTimestamp], so the marker has no further effect.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ServerTimestamp

/** Marks a class that ignores stored fields it lacks (the mapper always does so). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
