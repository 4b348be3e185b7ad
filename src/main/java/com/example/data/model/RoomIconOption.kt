/*
 * Fixed catalogue of room kinds: each constant pairs a stored key with a label from tr, and
 * fromKey turns a stored key back into a constant.
 */
package com.example.data.model

import com.example.i18n.tr

// ═══════════════════════════════════════════════════════
// ═══════════ Room Models ═══════════
// ═══════════════════════════════════════════════════════

enum class RoomIconOption(
    val key: String,
    val label: String
) {
    /**
     * Labels are evaluated once, when the enum class is first initialized, and keep that value
     * afterwards.
     */
    KITCHEN("kitchen", tr("المطبخ", "the kitchen")),
    LIVING("living", tr("المعيشة", "Living")),
    BEDROOM("bedroom", tr("غرفة النوم", "Bedroom")),
    BATHROOM("bathroom", tr("الحمام", "the bathroom")),
    STORAGE("storage", tr("المخزن", "The store")),
    GARDEN("garden", tr("الحديقة", "The garden")),
    KIDS("kids", tr("غرفة الأطفال", "Children's room")),
    DINING("dining", tr("السفرة", "The dining room")),
    LAUNDRY("laundry", tr("الغسيل", "Laundry")),
    OTHER("other", tr("عام", "general"));

    companion object {
        // Unknown keys fall back to OTHER
        fun fromKey(key: String): RoomIconOption {
            // Key match is exact and case-sensitive, so "Kitchen" yields OTHER.
            return entries.firstOrNull { it.key == key } ?: OTHER
        }
    }
}
