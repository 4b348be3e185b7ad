/*
 * Builds the bottom-sheet form for adding or editing a need. Its saveable state is seeded from the
 * need, or from NeedItem's defaults for a new one, and room and member ids are resolved back to
 * objects only when Save is tapped. It is assembled from FormSheet and the shared fields and
 * chips, and every test tag starts with "need".
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.NeedItem
import com.example.data.model.NeedPriority
import com.example.data.model.PurchaseCategory
import com.example.i18n.tr

@Composable
fun NeedFormSheet(
    initialNeed: NeedItem?,
    rooms: List<HomeRoom>,
    members: List<FamilyMember>,
    currencyCode: String,
    defaultRoomId: String?,
    defaultMemberId: String?,
    onDismiss: () -> Unit,
    onSave: (title: String, quantity: String, estimatedPrice: Double, room: HomeRoom?, member: FamilyMember?, category: String, priority: String, note: String?) -> Unit
) {
    // A new need starts from the model defaults (quantity "1", groceries, normal priority).
    val base = initialNeed ?: NeedItem()
    // Each state is seeded once, so a different initialNeed passed while the sheet stays composed
    // does not refill the fields.
    var title by rememberSaveable { mutableStateOf(base.title) }
    var quantity by rememberSaveable { mutableStateOf(base.quantityLabel) }
    // A zero estimate shows an empty field, which parses back to 0.0 on save.
    var price by rememberSaveable { mutableStateOf(amountInputText(base.estimatedPrice)) }
    var note by rememberSaveable { mutableStateOf(base.note.orEmpty()) }
    // Stored ids are "general"/"all" for "general"/"everyone", so an edit keeps only ids still in
    // the lists and shows the leading chips otherwise; only new needs take the screen's defaults.
    var roomId by rememberSaveable { mutableStateOf(if (initialNeed != null) base.roomId.takeIf { id -> rooms.any { it.id == id } } else defaultRoomId) }
    var memberId by rememberSaveable { mutableStateOf(if (initialNeed != null) base.memberId.takeIf { id -> members.any { it.id == id } } else defaultMemberId) }
    // Category and priority go through fromKey, so an unknown stored key still highlights a chip
    // and is saved in its normalized form.
    var category by rememberSaveable { mutableStateOf(PurchaseCategory.fromKey(base.category).key) }
    var priority by rememberSaveable { mutableStateOf(NeedPriority.fromKey(base.priority).key) }

    // The room and member are looked up at save time, so a null id or one missing from the lists
    // gives null. The quantity stays trimmed free text, and a blank note becomes null, not an
    // empty string.
    FormSheet(
        title = if (initialNeed == null) tr("حاجة جديدة", "New need") else tr("تعديل الحاجة", "Edit need"),
        saveTag = "need_save_button",
        onDismiss = onDismiss,
        onSave = {
            onSave(
                title.trim(), quantity.trim(), parseAmount(price),
                rooms.firstOrNull { it.id == roomId }, members.firstOrNull { it.id == memberId },
                category, priority, note.trim().ifBlank { null }
            )
        }
    ) {
        FormField(title, { title = it }, tr("اسم الحاجة", "Item name"), "need_title_input")
        FormField(quantity, { quantity = it }, tr("الكمية", "Quantity"), "need_quantity_input")
        AmountField(price, { price = it }, tr("السعر التقديري", "Estimated price"), currencyCode, "need_price_input")
        RoomChips("need", rooms, roomId) { roomId = it }
        // The leading chip here reads "Everyone" and is tagged need_member_none.
        MemberChips("need", tr("لمن؟", "For whom"), tr("الجميع", "Everyone"), members, memberId) { memberId = it }
        CategoryChips("need", category) { category = it }
        ChoiceChips(
            title = tr("الأولوية", "Priority"),
            options = NeedPriority.entries,
            isSelected = { it.key == priority },
            label = { it.label },
            tag = { "need_priority_${it.key}" },
            onSelect = { priority = it.key }
        )
        // The only multi-line field; it starts at two lines and grows with the note.
        FormField(note, { note = it }, tr("ملاحظة (اختياري)", "Note (optional)"), "need_note_input", singleLine = false)
    }
}
