/*
 * Edits one purchase in a sheet. On first composition, saveable state is seeded from
 * initialPurchase, or from a blank PurchaseItem plus the default room and member. The fields and
 * chips write back into that state, and saving turns it into trimmed, resolved onSave arguments.
 * Since rememberSaveable has no keys here, later changes to initialPurchase or to the lists do not
 * reset the state.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.PurchaseCategory
import com.example.data.model.PurchaseItem
import com.example.i18n.tr
import java.util.Calendar

@Composable
fun PurchaseFormSheet(
    initialPurchase: PurchaseItem?,
    rooms: List<HomeRoom>,
    members: List<FamilyMember>,
    currencyCode: String,
    defaultRoomId: String?,
    defaultMemberId: String?,
    onDismiss: () -> Unit,
    onSave: (title: String, price: Double, quantity: String, room: HomeRoom?, member: FamilyMember?, category: String, purchasedAtMillis: Long, note: String?) -> Unit
) {
    val base = initialPurchase ?: PurchaseItem()
    var title by rememberSaveable { mutableStateOf(base.title) }
    var price by rememberSaveable { mutableStateOf(amountInputText(base.price)) }
    var quantity by rememberSaveable { mutableStateOf(base.quantityLabel) }
    var note by rememberSaveable { mutableStateOf(base.note.orEmpty()) }
    // An edit keeps only ids still in the lists; "general"/"all" or a deleted one shows the leading chips.
    var roomId by rememberSaveable { mutableStateOf(if (initialPurchase != null) base.roomId.takeIf { id -> rooms.any { it.id == id } } else defaultRoomId) }
    var memberId by rememberSaveable { mutableStateOf(if (initialPurchase != null) base.memberId.takeIf { id -> members.any { it.id == id } } else defaultMemberId) }
    // Passing the stored key through PurchaseCategory.fromKey and back to .key means the chip
    // state holds the key of an actual category value rather than the raw stored text.
    var category by rememberSaveable { mutableStateOf(PurchaseCategory.fromKey(base.category).key) }
    // Every new purchase, and any edit whose timestamp is zero or negative, starts at the current
    // time.
    var purchasedAt by rememberSaveable {
        mutableLongStateOf(initialPurchase?.purchasedAtMillis?.takeIf { it > 0L } ?: System.currentTimeMillis())
    }

    // On save, ids are looked up in the current lists, so a null or no-longer-listed room or
    // member is sent as null, and a blank note becomes null.
    FormSheet(
        title = if (initialPurchase == null) tr("مشترى جديد", "New purchase") else tr("تعديل المشترى", "Edit purchase"),
        saveTag = "purchase_save_button",
        onDismiss = onDismiss,
        onSave = {
            onSave(
                title.trim(), parseAmount(price), quantity.trim(),
                rooms.firstOrNull { it.id == roomId }, members.firstOrNull { it.id == memberId },
                category, purchasedAt, note.trim().ifBlank { null }
            )
        }
    ) {
        FormField(title, { title = it }, tr("اسم المشترى", "Item name"), "purchase_title_input")
        AmountField(price, { price = it }, tr("السعر", "Price"), currencyCode, "purchase_price_input")
        FormField(quantity, { quantity = it }, tr("الكمية", "Quantity"), "purchase_quantity_input")
        RoomChips("purchase", rooms, roomId) { roomId = it }
        MemberChips("purchase", tr("لمن؟", "For whom"), tr("الجميع", "Everyone"), members, memberId) { memberId = it }
        CategoryChips("purchase", category) { category = it }
        ChoiceChips(
            title = tr("التاريخ: ${formatShortDayTime(purchasedAt)}", "Date: ${formatShortDayTime(purchasedAt)}"),
            options = listOf(0, 1),
            // A chip is selected when moving to its day would not change the value.
            isSelected = { onDay(purchasedAt, it) == purchasedAt },
            label = { if (it == 0) tr("اليوم", "Today") else tr("أمس", "Yesterday") },
            tag = { if (it == 0) "purchase_date_today" else "purchase_date_yesterday" },
            onSelect = { purchasedAt = onDay(purchasedAt, it) }
        )
        FormField(note, { note = it }, tr("ملاحظة (اختياري)", "Note (optional)"), "purchase_note_input", singleLine = false)
    }
}

/** Moves [millis] to the day [daysAgo] days before today, keeping its time of day but never past now. */
private fun onDay(millis: Long, daysAgo: Int): Long {
    // Example: with purchasedAt at today 09:00, choosing Yesterday moves the date to yesterday and
    // keeps 09:00. That is before now, so it is stored, and only the Yesterday chip matches it.
    val target = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
    val moved = Calendar.getInstance().apply {
        timeInMillis = millis
        set(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
    // The clamp matters when the kept time of day is later than now. Yesterday 23:00 moved to
    // today becomes now itself, which is also why the Today chip still matches it afterwards.
    return minOf(moved, System.currentTimeMillis())
}
