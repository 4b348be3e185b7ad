/*
 * Value record for one purchase: Double price, text quantity, Long millis.
 */
package com.example.data.repository

data class DemoPurchase(
    val title: String,
    val price: Double,
    val qty: String,
    val cat: String,
    val millis: Long
)
