/*
 * Holds the AlertDialog forms for confirming a purchase, editing rooms, members and household
 * settings, and entering an invite code. Each dialog keeps its inputs in rememberSaveable state,
 * seeded from the passed model or from the model's defaults for a new item, and draws them through
 * FormDialog and the field and chip parts of FormParts. Amounts stay as text while editing and go
 * through parseAmount only in the confirm callback. That is also when names are trimmed and
 * selected ids are resolved back to objects. Cancel and outside taps only call onDismiss.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.AvatarOption
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.RoomIconOption
import com.example.data.model.SupportedCurrencies
import com.example.data.model.WorldCurrenciesCatalog
import com.example.i18n.tr

/**
 * onConfirm receives the parsed price and the chosen buyer. The buyer is null when the "Not
 * specified" chip is selected.
 */
@Composable
fun CompleteNeedDialog(
    need: NeedItem,
    members: List<FamilyMember>,
    currencyCode: String,
    onDismiss: () -> Unit,
    onConfirm: (actualPrice: Double, buyer: FamilyMember?) -> Unit
) {
    // Prefilled with the estimate, so confirming without edits records the estimated price. A zero
    // estimate shows an empty field, and "" parses back to 0.0. The state is seeded once and is
    // not reset if need changes while the dialog stays shown.
    var price by rememberSaveable { mutableStateOf(amountInputText(need.estimatedPrice)) }
    // Preselect the need's member only if it is still in the household.
    var buyerId by rememberSaveable { mutableStateOf(need.memberId.takeIf { id -> members.any { it.id == id } }) }
    // The buyer is looked up by id against the members list current at confirm time, so a member
    // removed while the dialog is open yields null.
    FormDialog(
        title = tr("تأكيد الشراء", "Mark as purchased"),
        confirmText = tr("تأكيد", "Confirm"),
        confirmTag = "complete_confirm_button",
        onDismiss = onDismiss,
        onConfirm = { onConfirm(parseAmount(price), members.firstOrNull { it.id == buyerId }) }
    ) {
        Text(need.title, style = MaterialTheme.typography.titleMedium)
        AmountField(price, { price = it }, tr("السعر الفعلي", "Actual price"), currencyCode, "complete_price_input")
        // MemberChips with form "complete" gives the tags complete_member_<id> and
        // complete_member_none.
        MemberChips("complete", tr("من اشترى؟", "Bought by"), tr("غير محدد", "Not specified"), members, buyerId) { buyerId = it }
    }
}

/**
 * Serves both create (initialRoom null) and edit. Only the title differs, and onSave receives the
 * trimmed name, the icon key, the colour and the parsed budget.
 */
@Composable
fun RoomFormDialog(
    initialRoom: HomeRoom?,
    currencyCode: String,
    onDismiss: () -> Unit,
    onSave: (name: String, iconKey: String, colorHex: Long, monthlyBudget: Double) -> Unit
) {
    val base = initialRoom ?: HomeRoom()
    var name by rememberSaveable { mutableStateOf(base.name) }
    // Normalized through fromKey, so an unknown stored key still matches the key of some entry and
    // at least one icon chip shows as selected.
    var iconKey by rememberSaveable { mutableStateOf(RoomIconOption.fromKey(base.iconKey).key) }
    // Not normalized: a stored colour that is not in CuratedAccentPalette leaves every swatch
    // unselected. It is still passed to onSave unchanged unless a swatch is tapped.
    var colorHex by rememberSaveable { mutableLongStateOf(base.colorHex) }
    var budget by rememberSaveable { mutableStateOf(amountInputText(base.monthlyBudget)) }
    // An empty or unparsable budget is saved as 0.0, and a blank name is saved as an empty string.
    FormDialog(
        title = if (initialRoom == null) tr("غرفة جديدة", "New room") else tr("تعديل الغرفة", "Edit room"),
        confirmText = tr("حفظ", "Save"),
        confirmTag = "room_save_button",
        onDismiss = onDismiss,
        onConfirm = { onSave(name.trim(), iconKey, colorHex, parseAmount(budget)) }
    ) {
        FormField(name, { name = it }, tr("اسم الغرفة", "Room name"), "room_name_input")
        ChoiceChips(
            title = tr("الأيقونة", "Icon"),
            options = RoomIconOption.entries,
            isSelected = { it.key == iconKey },
            label = { it.label },
            tag = { "room_icon_${it.key}" },
            onSelect = { iconKey = it.key },
            icon = { roomIconFor(it.key) }
        )
        // The swatch tags are room_color_<palette index>.
        ColorSwatches("room", colorHex) { colorHex = it }
        AmountField(budget, { budget = it }, tr("الميزانية الشهرية", "Monthly budget"), currencyCode, "room_budget_input")
    }
}

/**
 * Works like RoomFormDialog, with a free-text role and a monthly allowance in place of the room
 * budget.
 */
@Composable
fun MemberFormDialog(
    initialMember: FamilyMember?,
    currencyCode: String,
    onDismiss: () -> Unit,
    onSave: (name: String, role: String, avatarKey: String, colorHex: Long, monthlyAllowance: Double) -> Unit
) {
    val base = initialMember ?: FamilyMember()
    var name by rememberSaveable { mutableStateOf(base.name) }
    var role by rememberSaveable { mutableStateOf(base.roleLabel) }
    // Like the room icon, the avatar key goes through fromKey so an unknown stored key still
    // highlights a chip.
    var avatarKey by rememberSaveable { mutableStateOf(AvatarOption.fromKey(base.avatarKey).key) }
    var colorHex by rememberSaveable { mutableLongStateOf(base.colorHex) }
    var allowance by rememberSaveable { mutableStateOf(amountInputText(base.monthlyAllowance)) }
    FormDialog(
        title = if (initialMember == null) tr("فرد جديد", "New member") else tr("تعديل الفرد", "Edit member"),
        confirmText = tr("حفظ", "Save"),
        confirmTag = "member_save_button",
        onDismiss = onDismiss,
        onConfirm = { onSave(name.trim(), role.trim(), avatarKey, colorHex, parseAmount(allowance)) }
    ) {
        FormField(name, { name = it }, tr("الاسم", "Name"), "member_name_input")
        // The role is free text, trimmed on save and independent of the avatar chosen below.
        FormField(role, { role = it }, tr("الدور (مثل: الأب)", "Role (e.g. Father)"), "member_role_input")
        ChoiceChips(
            title = tr("الصورة الرمزية", "Avatar"),
            options = AvatarOption.entries,
            isSelected = { it.key == avatarKey },
            label = { it.label },
            tag = { "member_avatar_${it.key}" },
            onSelect = { avatarKey = it.key },
            icon = { avatarIconFor(it.key) }
        )
        ColorSwatches("member", colorHex) { colorHex = it }
        AmountField(allowance, { allowance = it }, tr("المصروف الشهري", "Monthly allowance"), currencyCode, "member_allowance_input")
    }
}

/**
 * The currency can be chosen from the fixed SupportedCurrencies chips or from a search over
 * WorldCurrenciesCatalog. Both write the same currency state, which onSave receives.
 */
@Composable
fun HouseholdSettingsDialog(
    household: Household,
    onDismiss: () -> Unit,
    onSave: (name: String, currency: String, monthlyBudget: Double) -> Unit
) {
    var name by rememberSaveable { mutableStateOf(household.name) }
    var budget by rememberSaveable { mutableStateOf(amountInputText(household.monthlyBudget)) }
    var currency by rememberSaveable { mutableStateOf(household.currency) }
    var query by rememberSaveable { mutableStateOf("") }
    // Recomputed only when query changes. lowercase() is locale-invariant, so "  ABC " becomes
    // "abc" on any device. At most 20 distinct rows are shown.
    val results = remember(query) {
        val q = query.trim().lowercase()
        // Several countries share a currency; one row per ISO code keeps the result tags unique.
        if (q.isEmpty()) emptyList()
        else WorldCurrenciesCatalog.allCountriesCurrencies
            .filter { it.searchKeywords.contains(q) }
            .distinctBy { it.isoCode }
            .take(20)
    }
    // The currency is passed exactly as selected. Only the name is trimmed and only the budget is
    // parsed.
    FormDialog(
        title = tr("إعدادات المنزل", "Household settings"),
        confirmText = tr("حفظ", "Save"),
        confirmTag = "settings_save_button",
        onDismiss = onDismiss,
        onConfirm = { onSave(name.trim(), currency, parseAmount(budget)) }
    ) {
        FormField(name, { name = it }, tr("اسم المنزل", "Household name"), "settings_name_input")
        // The suffix follows the currency state, so picking another currency updates the budget
        // field at once.
        AmountField(budget, { budget = it }, tr("الميزانية الشهرية", "Monthly budget"), currency, "settings_budget_input")
        // Options are indices into SupportedCurrencies, so chip tags are currency_chip_<index>.
        // Each entry's first is the stored value and its second is the label.
        ChoiceChips(
            title = tr("العملة المختارة: $currency", "Selected currency: $currency"),
            options = SupportedCurrencies.indices.toList(),
            isSelected = { SupportedCurrencies[it].first == currency },
            label = { SupportedCurrencies[it].second },
            tag = { "currency_chip_$it" },
            onSelect = { currency = SupportedCurrencies[it].first }
        )
        FormField(query, { query = it }, tr("ابحث عن دولة أو عملة", "Search a country or currency"), "settings_currency_search")
        // Tapping a row stores item.symbol. The row is highlighted when that symbol equals the
        // current currency. The text uses countryNameAr and currencyNameAr whatever the app
        // language is.
        results.forEach { item ->
            Text(
                text = "${item.countryNameAr} · ${item.currencyNameAr} (${item.symbol})",
                style = MaterialTheme.typography.bodyMedium,
                color = if (item.symbol == currency) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { currency = item.symbol }
                    .padding(vertical = 8.dp)
                    .testTag("currency_result_${item.isoCode}")
            )
        }
    }
}

/**
 * The confirm button is not disabled for a blank code. onConfirm then receives an empty string.
 */
@Composable
fun JoinHouseholdDialog(onDismiss: () -> Unit, onConfirm: (code: String) -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    FormDialog(
        title = tr("الانضمام إلى منزل", "Join a household"),
        confirmText = tr("انضمام", "Join"),
        confirmTag = "join_confirm_button",
        onDismiss = onDismiss,
        onConfirm = { onConfirm(code.trim()) }
    ) {
        // Uppercased on every keystroke with locale-invariant uppercase(), so the field always
        // shows and returns capitals.
        FormField(code, { code = it.uppercase() }, tr("رمز الدعوة", "Invite code"), "join_code_input")
    }
}
