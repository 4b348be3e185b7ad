package com.example.data.firebase

/**
 * The kind of Firestore operation that failed; value is the name written into the error report.
 */
enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write")
}
