// Stand-in for Cloud Firestore written for this project (in-memory client and server together).
package com.google.firebase.firestore

/** Error raised by a failed Firestore operation; [code] tells what went wrong. */
class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {

    /** The error codes this in-memory stand-in produces. */
    enum class Code {
        /** An update targeted a document that does not exist. */
        NOT_FOUND,
    }
}
