/*
 * Describes one currency: symbol, ISO code, Arabic names and a keyword string.
 */
package com.example.data.model

data class WorldCurrencyItem(
    val symbol: String,
    val isoCode: String,
    val currencyNameAr: String,
    val countryNameAr: String,
    val searchKeywords: String
)
