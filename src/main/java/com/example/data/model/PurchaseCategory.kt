/*
 * Lists the purchase categories, each pairing the key stored in NeedItem.category with a label
 * from tr.
 */
package com.example.data.model

import com.example.i18n.tr

/**
 * Keys are what records store, so changing one makes older records resolve to OTHER.
 */
enum class PurchaseCategory(val key: String, val label: String) {
    GROCERIES("groceries", tr("مواد غذائية", "foodstuffs")),
    CLEANING("cleaning", tr("تنظيف ومنظفات", "Cleaning and detergents")),
    APPLIANCES("appliances", tr("أجهزة وإلكترونيات", "Appliances and electronics")),
    FURNITURE("furniture", tr("أثاث وديكور", "Furniture and decor")),
    PERSONAL("personal", tr("عناية شخصية", "Personal care")),
    KIDS("kids", tr("مستلزمات الأطفال", "Baby supplies")),
    BILLS("bills", tr("فواتير وخدمات", "Bills and services")),
    MAINTENANCE("maintenance", tr("صيانة وإصلاح", "Maintenance and repair")),
    OTHER("other", tr("أخرى", "Other"));

    companion object {
        /**
         * Matching is case-sensitive, so "Groceries" returns OTHER, and any unmatched key still
         * maps.
         */
        fun fromKey(key: String) = entries.find { it.key == key } ?: OTHER
    }
}
