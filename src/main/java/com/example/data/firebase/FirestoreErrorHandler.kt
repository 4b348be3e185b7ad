/*
 * Turns a failure from a Firestore operation into a JSON string, logs it at error level under the
 * "FirestoreError" tag and returns it. The string records the error message, the operation type,
 * the path and details of the currently signed-in Firebase user.
 */
package com.example.data.firebase

import android.util.Log

import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestoreException

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Walks the cause chain for the first FirebaseFirestoreException. If there is none, it takes
    // the first throwable that is not a CancellationException, and otherwise falls back to the
    // original. Example: a wrapper whose cause is a FirebaseFirestoreException reports that
    // cause's message.
    val actualError = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }
            .firstOrNull { it !is CancellationException }
            ?: exception
    // With no signed-in user, each authInfo field is given null, which org.json's put drops from
    // the object, and providerInfo becomes an empty array. A null path is dropped in the same way.
    val user = Firebase.auth.currentUser

    val errorInfo = JSONObject().apply {
        put("error", actualError.message ?: actualError.toString())
        put("operationType", operationType.value)
        put("path", path)
        put(
            "authInfo",
            JSONObject().apply {
                put("userId", user?.uid)
                put("email", user?.email)
                put("emailVerified", user?.isEmailVerified)
                put("tenantId", user?.tenantId)
                put(
                    "providerInfo",
                    JSONArray(
                        user?.providerData.orEmpty().map { info ->
                            JSONObject().apply {
                                put("providerId", info.providerId)
                                put("email", info.email)
                            }
                        },
                    ),
                )
            },
        )
    }

    val message = errorInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $message")
    return message
}
