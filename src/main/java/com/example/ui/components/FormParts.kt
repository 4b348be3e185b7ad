/*
 * Supplies the stateless Compose parts the forms are assembled from: two containers (a modal
 * bottom sheet with its own Save button, and an AlertDialog with confirm and cancel), text and
 * amount fields, a generic single-choice chip row with room, member and category wrappers, and a
 * colour swatch picker. Each part takes its current value and a callback. The caller keeps the
 * rememberSaveable state and decides what a selection means. Every interactive element gets a test
 * tag built from a caller prefix plus an id, key or index, which UI tests use to find it.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.PurchaseCategory
import com.example.i18n.tr
import com.example.ui.theme.CuratedAccentPalette

// Building blocks shared by the form sheets and dialogs.

/** Bottom sheet with a title, a scrollable form and a full-width Save button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FormSheet(
    title: String,
    saveTag: String,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // skipPartiallyExpanded opens the sheet at full height. Swiping it away or tapping the scrim
    // calls onDismiss, never onSave.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // imePadding sits outside verticalScroll, so the keyboard shrinks the scroll viewport and
        // fields can scroll above it. The inner padding belongs to the scrolled content, so the
        // 24dp bottom gap scrolls with the form.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            content()
            // The button sits inside the scrolling column after the content, so a long form must
            // be scrolled to reach it. It only calls onSave; the sheet closes only when the caller
            // stops composing it.
            Button(onClick = onSave, modifier = Modifier.fillMaxWidth().testTag(saveTag)) {
                Text(tr("حفظ", "Save"))
            }
        }
    }
}

/** AlertDialog with a scrollable form body and confirm/cancel buttons. */
@Composable
internal fun FormDialog(
    title: String,
    confirmText: String,
    confirmTag: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Confirm only calls onConfirm. Validation, and removing the dialog afterwards, are left to
    // the caller. Cancel and outside taps both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag(confirmTag)) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("إلغاء", "Cancel")) } }
    )
}

/**
 * singleLine false gives a field that starts at two lines and grows with its text. A non-null
 * suffix is shown as trailing text inside the field.
 */
@Composable
internal fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    suffix: String? = null
) {
    // suffix?.let turns a null suffix into a null slot, so no suffix is drawn.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        suffix = suffix?.let { { Text(it) } },
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/** Decimal-keyboard field with the currency as suffix; callers parse it with [parseAmount]. */
@Composable
internal fun AmountField(value: String, onValueChange: (String) -> Unit, label: String, currency: String, tag: String) =
    FormField(value, onValueChange, label, tag, keyboardType = KeyboardType.Decimal, suffix = currency)

/** Titled, wrapping row of single-choice filter chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChoiceChips(
    title: String,
    options: List<T>,
    isSelected: (T) -> Boolean,
    label: (T) -> String,
    tag: (T) -> String,
    onSelect: (T) -> Unit,
    icon: ((T) -> ImageVector)? = null
) {
    // The title and the FlowRow are emitted as siblings, not wrapped, so they take the caller's
    // column spacing (12dp in FormSheet and FormDialog).
    Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection is whatever isSelected says. No chip shows as selected if the predicate
        // matches none, and several do if it matches many. Tapping a selected chip calls onSelect
        // again instead of clearing it.
        options.forEach { option ->
            FilterChip(
                selected = isSelected(option),
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
                leadingIcon = icon?.let { { Icon(it(option), null, Modifier.size(FilterChipDefaults.IconSize)) } },
                modifier = Modifier.testTag(tag(option))
            )
        }
    }
}

/** Room chips with a leading "general" chip (null); tags "<form>_room_<id>" and "<form>_room_none". */
@Composable
internal fun RoomChips(form: String, rooms: List<HomeRoom>, selectedId: String?, onSelect: (String?) -> Unit) =
    ChoiceChips(
        title = tr("الغرفة", "Room"),
        options = listOf<HomeRoom?>(null) + rooms,
        isSelected = { it?.id == selectedId },
        label = { it?.name ?: tr("عام", "General") },
        tag = { "${form}_room_${it?.id ?: "none"}" },
        onSelect = { onSelect(it?.id) },
        icon = { roomIconFor(it?.iconKey ?: "other") }
    )

/** Member chips with a leading chip for "nobody in particular" (null). */
@Composable
internal fun MemberChips(
    form: String,
    title: String,
    noneLabel: String,
    members: List<FamilyMember>,
    selectedId: String?,
    onSelect: (String?) -> Unit
) = ChoiceChips(
    title = title,
    options = listOf<FamilyMember?>(null) + members,
    isSelected = { it?.id == selectedId },
    label = { it?.name ?: noneLabel },
    tag = { "${form}_member_${it?.id ?: "none"}" },
    onSelect = { onSelect(it?.id) },
    icon = { avatarIconFor(it?.avatarKey ?: "person") }
)

/**
 * Chips follow PurchaseCategory.entries order. selectedKey is compared raw, so a key not equal to
 * any entry's key selects nothing; NeedFormSheet passes a key normalized through fromKey.
 */
@Composable
internal fun CategoryChips(form: String, selectedKey: String, onSelect: (String) -> Unit) =
    ChoiceChips(
        title = tr("الفئة", "Category"),
        options = PurchaseCategory.entries,
        isSelected = { it.key == selectedKey },
        label = { it.label },
        tag = { "${form}_category_${it.key}" },
        onSelect = { onSelect(it.key) },
        icon = { categoryIconFor(it.key) }
    )

/** Round swatches of [CuratedAccentPalette]; the selected one gets a ring and a check mark. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColorSwatches(tagPrefix: String, selected: Long, onSelect: (Long) -> Unit) {
    // As in ChoiceChips, the label and row are emitted straight into the caller's column.
    Text(tr("اللون", "Colour"), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tags use the palette index, so reordering CuratedAccentPalette changes every swatch tag.
        CuratedAccentPalette.forEachIndexed { index, hex ->
            val isSelected = hex == selected
            // The border is drawn on the full 36dp box and the 5dp padding then shrinks the clip
            // and fill. A selected swatch is therefore a 26dp disc inside a 3dp ring with a 2dp
            // gap. The click target is also applied after the padding: 26dp when selected, 36dp
            // otherwise.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(36.dp)
                    .then(if (isSelected) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                    .padding(if (isSelected) 5.dp else 0.dp)
                    .clip(CircleShape)
                    .background(Color(hex))
                    .selectable(selected = isSelected, role = Role.RadioButton, onClick = { onSelect(hex) })
                    .testTag("${tagPrefix}_color_$index")
            ) {
                // The check is always white, whatever the swatch colour behind it.
                if (isSelected) Icon(Icons.Rounded.Check, null, tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }
    }
}
