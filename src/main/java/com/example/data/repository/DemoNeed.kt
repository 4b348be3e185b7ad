/*
 * Value record for one needed item; quantity is text, note optional.
 */
package com.example.data.repository

data class DemoNeed(
    val title: String,
    val qty: String,
    val est: Double,
    val cat: String,
    val prio: String,
    val note: String?
)
