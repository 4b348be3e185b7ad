package com.example.data.model

/**
 * Plain value holder; all four fields are required, having no defaults.
 */
data class DetectedCountryCurrency(
    val countryCode: String,
    val countryNameAr: String,
    val symbol: String,
    val isoCode: String
)
