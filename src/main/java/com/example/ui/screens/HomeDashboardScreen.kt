/*
 * Builds the home tab from one HouseholdScreenData snapshot. HomeDashboardScreen derives the
 * pending needs, the five shown first and a per-room pending count. It then lays out a summary
 * block (spending, pending totals, quick actions) and a lists block (top needs, room and member
 * shortcuts). Both blocks are composable lambdas taking a Modifier, so the same content sits side
 * by side with equal weights on wide screens or stacked at full width otherwise. Buttons only call
 * back with ids or a NeedItem. The section card, header, avatar badge and labelled value are
 * internal and shared with other screens.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.NeedItem
import com.example.i18n.tr
import com.example.ui.components.RoomBadgeIcon
import com.example.ui.components.avatarIconFor
import com.example.ui.components.formatAmount
import com.example.ui.viewmodel.HouseholdScreenData
import kotlin.math.abs

/**
 * Home tab: spending summary, budget, pending needs, quick actions and shortcuts per room and
 * member. Wide screens put the summary and the lists side by side.
 */
@Composable
fun HomeDashboardScreen(
    data: HouseholdScreenData,
    isWideScreen: Boolean,
    onAddNeed: (roomId: String?, memberId: String?) -> Unit,
    onAddPurchase: (roomId: String?, memberId: String?) -> Unit,
    onNeedCompleted: (NeedItem) -> Unit,
    onNeedsRoom: (String) -> Unit,
    onNeedsMember: (String) -> Unit,
    onNeedsAll: () -> Unit,
    onStats: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // A need counts as pending only when its status is exactly the string "pending". remember
    // recomputes the filter only when data.needs is an unequal list.
    val pending = remember(data.needs) { data.needs.filter { it.status == "pending" } }
    // sortedBy is stable, so needs keep their incoming order within the urgent and other groups.
    val topPending = remember(pending) { pending.sortedBy { if (it.priority == "urgent") 0 else 1 }.take(5) }
    // Maps each roomId to its number of pending needs. A room with none has no entry and reads as
    // 0 below, and counts for room ids not in data.rooms are never shown.
    val pendingByRoom = remember(pending) { pending.groupingBy { it.roomId }.eachCount() }

    // Taking the Modifier as a parameter lets the caller decide the layout: weight(1f) inside the
    // wide Row, fillMaxWidth in the narrow column.
    val summary: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SpendingCard(data)
            PendingSummaryCard(data)
            // The add actions here pass null for both room and member, so this caller preselects
            // neither.
            QuickActions(
                onAddNeed = { onAddNeed(null, null) },
                onAddPurchase = { onAddPurchase(null, null) },
                onStats = onStats,
                onNeedsAll = onNeedsAll,
            )
        }
    }
    val lists: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Shows at most five needs, urgent ones first, with prices in the household's
            // currency.
            PendingNeedsCard(topPending, data.household.currency, onNeedCompleted)
            // Each shortcut section, header included, is left out entirely when its list is empty.
            if (data.rooms.isNotEmpty()) {
                HouseholdSectionHeader(tr("الغرف", "Rooms"))
                ShortcutRow {
                    data.rooms.forEach { room ->
                        val count = pendingByRoom[room.id] ?: 0
                        // Tapping a room card opens that room's needs, and its add button opens a
                        // new need for the room with no member.
                        ShortcutCard(
                            title = room.name,
                            subtitle = tr("$count احتياج معلّق", "$count pending"),
                            tag = "home_room_${room.id}",
                            addTag = "home_room_add_${room.id}",
                            addDescription = tr("إضافة احتياج", "Add need"),
                            onClick = { onNeedsRoom(room.id) },
                            onAdd = { onAddNeed(room.id, null) },
                        ) { RoomBadgeIcon(room.iconKey, room.colorHex, size = 36) }
                    }
                }
            }
            if (data.members.isNotEmpty()) {
                HouseholdSectionHeader(tr("أفراد العائلة", "Family members"))
                ShortcutRow {
                    // Member cards differ from room cards. Tapping opens the member's needs, but
                    // the add button logs a purchase for the member, and the subtitle is the role
                    // label rather than a pending count.
                    data.members.forEach { member ->
                        ShortcutCard(
                            title = member.name,
                            subtitle = member.roleLabel,
                            tag = "home_member_${member.id}",
                            addTag = "home_member_add_${member.id}",
                            addDescription = tr("تسجيل مشترى", "Log purchase"),
                            onClick = { onNeedsMember(member.id) },
                            onAdd = { onAddPurchase(null, member.id) },
                        ) { AvatarBadge(avatarIconFor(member.avatarKey), member.colorHex) }
                    }
                }
            }
        }
    }

    // The lazy list holds only a few large items (header, one or two content blocks, bottom
    // space), so the needs and shortcuts inside them are composed all at once, not lazily.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank household name falls back to a localized "My home". Long names are cut
                // to one line with an ellipsis so the settings icon keeps its place.
                Text(
                    data.household.name.ifBlank { tr("منزلي", "My home") },
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("home_open_settings")) {
                    Icon(Icons.Filled.Settings, contentDescription = tr("إعدادات المنزل", "Household settings"))
                }
            }
        }
        // In the wide layout both blocks share one lazy item and split the row width equally; in
        // the narrow one each block is its own item.
        if (isWideScreen) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    summary(Modifier.weight(1f))
                    lists(Modifier.weight(1f))
                }
            }
        } else {
            item { summary(Modifier.fillMaxWidth()) }
            item { lists(Modifier.fillMaxWidth()) }
        }
        // Extra blank space after the content, the same 76dp as the purchases ledger's
        // bottomSpacer.
        item { Spacer(Modifier.height(76.dp)) }
    }
}

/** Outlined large-shape card shared by the home, statistics and family screens. */
@Composable
internal fun HouseholdSectionCard(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is appended to whatever modifier the caller passes, so every card fills the
    // width its parent gives it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = color,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // content runs as a ColumnScope extension, so callers can use Column-only modifiers such
        // as weight and align inside the card.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Section title with an optional trailing action (e.g. an add button). */
@Composable
internal fun HouseholdSectionHeader(title: String, action: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title takes all free width, which pushes a present action to the trailing edge; with
        // a null action the title stands alone.
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        action?.invoke()
    }
}

/** Avatar icon on a faint circle of the member's own colour. */
@Composable
internal fun AvatarBadge(icon: ImageVector, colorHex: Long, size: Int = 36) {
    // Color(Long) reads colorHex as packed ARGB. The circle always gets alpha 0.18 through copy,
    // but the icon tint keeps colorHex's own alpha, so a value with a zero alpha byte leaves the
    // icon invisible.
    val color = Color(colorHex)
    Surface(modifier = Modifier.size(size.dp), shape = CircleShape, color = color.copy(alpha = 0.18f)) {
        // Padding is a fifth of the size in whole dp: size 36 gives 36 / 5 = 7dp on each side,
        // leaving 22dp for the icon.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.padding((size / 5).dp))
    }
}

/** Small label above a bold value; the tag goes on the value text. */
@Composable
internal fun LabeledValue(label: String, value: String, tag: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Only the value carries the test tag, so a test finding the tag reads the amount, not the
        // label.
        Text(
            value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag(tag),
        )
    }
}

@Composable
private fun SpendingCard(data: HouseholdScreenData) {
    val currency = data.household.currency
    val overview = data.overview
    val budget = data.household.monthlyBudget
    // The card tint is primaryContainer at 55% opacity, which sets the spending card apart from
    // the plain-surface cards below it.
    HouseholdSectionCard(color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)) {
        Text(tr("المصروفات", "Spending"), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LabeledValue(tr("اليوم", "Today"), formatAmount(overview.todaySpent, currency), "home_today_spent", Modifier.weight(1f))
            LabeledValue(tr("هذا الشهر", "This month"), formatAmount(overview.monthSpent, currency), "home_month_spent", Modifier.weight(1f))
            LabeledValue(tr("هذه السنة", "This year"), formatAmount(overview.yearSpent, currency), "home_year_spent", Modifier.weight(1f))
        }
        // A budget of zero (or less) means "no budget": no bar, no remaining amount.
        if (budget > 0.0) {
            // Over budget means strictly more than the budget; spending exactly the budget is not
            // over and shows 0 left.
            val over = overview.monthSpent > budget
            val barColor = if (over) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            // The ratio is clamped to 0..1. A budget of 1000 with 1250 spent gives 1.25, drawn as
            // a full red bar; a negative spend would draw an empty bar.
            LinearProgressIndicator(
                progress = { (overview.monthSpent / budget).coerceIn(0.0, 1.0).toFloat() },
                modifier = Modifier.fillMaxWidth(),
                color = barColor,
            )
            // abs gives the size of the gap either way: a budget of 1000 with 400 spent shows 600
            // left, and with 1250 spent shows over by 250.
            val diff = formatAmount(abs(budget - overview.monthSpent), currency)
            Text(
                if (over) tr("تجاوزت الميزانية بـ $diff", "Over budget by $diff")
                else tr("المتبقي من ميزانية الشهر: $diff", "Left in this month's budget: $diff"),
                style = MaterialTheme.typography.bodySmall,
                color = if (over) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun PendingSummaryCard(data: HouseholdScreenData) {
    val overview = data.overview
    // All figures here come precomputed from data.overview, not from the pending list filtered in
    // HomeDashboardScreen.
    HouseholdSectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr("احتياجات معلّقة", "Pending needs"), style = MaterialTheme.typography.labelMedium)
                // The urgent count uses the error colour only when it is above zero.
                Text(
                    tr("عاجل: ${overview.urgentNeedsCount}", "Urgent: ${overview.urgentNeedsCount}"),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (overview.urgentNeedsCount > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    tr(
                        "التكلفة التقديرية: ${formatAmount(overview.estimatedPendingCost, data.household.currency)}",
                        "Estimated cost: ${formatAmount(overview.estimatedPendingCost, data.household.currency)}",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The pending total is shown large at the row's end and is the tagged value that tests
            // read.
            Text(
                overview.pendingNeedsCount.toString(),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.testTag("home_pending_count"),
            )
        }
    }
}

@Composable
private fun QuickActions(onAddNeed: () -> Unit, onAddPurchase: () -> Unit, onStats: () -> Unit, onNeedsAll: () -> Unit) {
    // 2 x 2 grid so the labels fit on narrow phones in both languages.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button gets weight(1f), so the two in a row are equally wide and a long label is
        // ellipsized instead of widening its button.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QuickAction(Icons.AutoMirrored.Filled.PlaylistAdd, tr("إضافة احتياج", "Add need"), "home_add_need", onAddNeed, Modifier.weight(1f))
            QuickAction(Icons.Filled.AddShoppingCart, tr("تسجيل مشترى", "Log purchase"), "home_add_purchase", onAddPurchase, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QuickAction(Icons.Filled.BarChart, tr("الإحصائيات", "Statistics"), "home_open_stats", onStats, Modifier.weight(1f))
            QuickAction(Icons.AutoMirrored.Filled.ListAlt, tr("كل الاحتياجات", "All needs"), "home_needs_all", onNeedsAll, Modifier.weight(1f))
        }
    }
}

@Composable
private fun QuickAction(icon: ImageVector, label: String, tag: String, onClick: () -> Unit, modifier: Modifier) {
    // The icon has no content description because the label text beside it already names the
    // action.
    FilledTonalButton(onClick = onClick, modifier = modifier.testTag(tag), shape = MaterialTheme.shapes.medium) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun PendingNeedsCard(needs: List<NeedItem>, currency: String, onNeedCompleted: (NeedItem) -> Unit) {
    HouseholdSectionCard {
        Text(tr("أهم الاحتياجات", "Top needs"), style = MaterialTheme.typography.titleMedium)
        // With no needs only this message shows, since the loop below then draws nothing.
        if (needs.isEmpty()) {
            Text(
                tr("لا توجد احتياجات معلّقة", "No pending needs"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        needs.forEach { need ->
            val urgent = need.priority == "urgent"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        need.title,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (urgent) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // listOfNotNull drops a blank room name (turned into null) and a price of 0 or
                    // less. For example, room Kitchen, quantity 2 kg and price 0 read "Kitchen • 2
                    // kg".
                    val details = listOfNotNull(
                        need.roomName.ifBlank { null },
                        need.quantityLabel,
                        if (need.estimatedPrice > 0) formatAmount(need.estimatedPrice, currency) else null,
                    ).joinToString(" • ")
                    Text(details, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                // The whole NeedItem goes to onNeedCompleted, and the tag uses need.id so each
                // row's button can be found on its own.
                FilledTonalButton(
                    onClick = { onNeedCompleted(need) },
                    modifier = Modifier.testTag("home_complete_${need.id}"),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    Icon(Icons.Filled.ShoppingCart, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(tr("تم الشراء", "Purchased"))
                }
            }
        }
    }
}

@Composable
private fun ShortcutRow(content: @Composable () -> Unit) {
    // Cards are a fixed 150dp wide, so rows wider than the screen scroll sideways; each row keeps
    // its own remembered scroll position.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

/** Clickable room / member card with a leading badge and a small add button. */
@Composable
private fun ShortcutCard(
    title: String,
    subtitle: String,
    tag: String,
    addTag: String,
    addDescription: String,
    onClick: () -> Unit,
    onAdd: () -> Unit,
    badge: @Composable () -> Unit,
) {
    // Surface with onClick makes the whole card clickable; the tag is on the card, and the add
    // button carries its own tag.
    Surface(
        onClick = onClick,
        modifier = Modifier.width(150.dp).testTag(tag),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                badge()
                Spacer(Modifier.weight(1f))
                // The add button is a clickable inside the clickable card; a tap on it is handled
                // by onAdd and does not also fire the card's onClick.
                IconButton(onClick = onAdd, modifier = Modifier.size(32.dp).testTag(addTag)) {
                    Icon(Icons.Filled.Add, contentDescription = addDescription, tint = MaterialTheme.colorScheme.primary)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle, such as an empty role label, is skipped so the card does not keep
            // an empty text line.
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}
