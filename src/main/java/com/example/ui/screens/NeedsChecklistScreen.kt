/*
 * Renders a household's needs checklist as one scrolling list: a header card with a count, an
 * estimated total and an add button, then rows of filter chips, then a card per need or an
 * empty-state panel. Filter choices live in local remembered state, and every change recomputes
 * filteredNeeds. That one list drives the header count, the total and the cards, so the three
 * always agree. The screen never edits data itself: the add button and each card action call the
 * caller's callbacks with the affected NeedItem, and the list only changes when a new data.needs
 * arrives.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.NeedItem
import com.example.data.model.NeedPriority
import com.example.data.model.PurchaseCategory
import com.example.i18n.tr
import com.example.ui.components.categoryIconFor
import com.example.ui.components.formatAmount
import com.example.ui.viewmodel.HouseholdScreenData

/**
 * initialRoomFilter and initialMemberFilter preselect a room or member id, and null means no
 * preselection. onClearInitialFilters is called when the user clears filters, so the caller can
 * drop those values.
 */
@Composable
fun NeedsChecklistScreen(
    data: HouseholdScreenData,
    initialRoomFilter: String?,
    initialMemberFilter: String?,
    onClearInitialFilters: () -> Unit,
    onAddNeed: () -> Unit,
    onEditNeed: (NeedItem) -> Unit,
    onMarkPurchased: (NeedItem) -> Unit,
    onReopenNeed: (NeedItem) -> Unit,
    onDeleteNeed: (NeedItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // الإعدادات المبدئية للفلاتر عند دخول الشاشة
    var showPurchased by remember { mutableStateOf(false) }
    // Keyed on the incoming value, so a different initialRoomFilter resets the selection. "ALL" is
    // the sentinel for no room filter. An id that matches none of data.rooms still filters the
    // list, but then no room chip shows as selected.
    var roomFilter by remember(initialRoomFilter) { mutableStateOf(initialRoomFilter ?: "ALL") }
    var memberFilter by remember(initialMemberFilter) { mutableStateOf(initialMemberFilter ?: "ALL") }
    // The Urgent chip only ever sets this to "urgent" or "ALL". The filter below still compares it
    // with need.priority as a plain string.
    var priorityFilter by remember { mutableStateOf("ALL") }

    // Recomputed only when the needs or a filter value changes. Example: with showPurchased false,
    // roomFilter "r1" and the other filters "ALL", a pending need in room r1 passes. A purchased
    // need in r1 fails statusMatch, and a pending need in room r2 fails roomMatch.
    val filteredNeeds = remember(data.needs, showPurchased, roomFilter, memberFilter, priorityFilter) {
        data.needs.filter { need ->
            val statusMatch = if (showPurchased) need.status == "purchased" else need.status == "pending"
            val roomMatch = roomFilter == "ALL" || need.roomId == roomFilter
            val memberMatch = memberFilter == "ALL" || need.memberId == memberFilter
            val priorityMatch = priorityFilter == "ALL" || need.priority == priorityFilter
            
            statusMatch && roomMatch && memberMatch && priorityMatch
        }.sortedWith(
            compareBy<NeedItem> {
                // Rank urgent as 0, normal as 1 and any other or unknown priority as 2. Within a
                // rank, the newest createdAt comes first, and a missing createdAt counts as 0 so
                // it sorts after every dated item. Example: an urgent need from yesterday comes
                // before a normal need from today.
                when (it.priority) {
                    "urgent" -> 0
                    "normal" -> 1
                    else -> 2
                }
            }.thenByDescending { it.createdAt?.toDate()?.time ?: 0L }
        )
    }

    // Sums over the filtered list, so room, member and priority filters narrow the total. Example:
    // pending prices 10, 0 and 25.5 give 35.5. In the purchased view the value is 0.0 and the
    // header does not show it.
    val pendingEstimatedTotal = remember(filteredNeeds, showPurchased) {
        if (!showPurchased) filteredNeeds.sumOf { it.estimatedPrice } else 0.0
    }

    // The header and filter rows are lazy items too, so they scroll away with the cards rather
    // than staying pinned.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // بطاقة المقدمة العصرية + A button
        item {
            // A translucent primaryContainer background sets the header card apart from the need
            // cards below it.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
                shape = MaterialTheme.shapes.large
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the text column take the leftover width, so the Add button
                    // keeps its natural size at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        // The count is filteredNeeds.size, not the size of data.needs, so it
                        // reflects every active filter.
                        Text(
                            text = tr(
                                if (showPurchased) "المشتريات المنفذة من القائمة (${filteredNeeds.size})" else "الاحتياجات المطلوبة (${filteredNeeds.size})",
                                if (showPurchased) "Purchases made from the list (${filteredNeeds.size})" else "Required requirements (${filteredNeeds.size})"
                            ),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                        // The estimated total appears only in the pending view, matching how
                        // pendingEstimatedTotal is computed.
                        if (!showPurchased) {
                            Text(
                                tr(
                                    "التكلفة التقديرية: ${formatAmount(pendingEstimatedTotal, data.household.currency)}",
                                    "Estimated cost:${formatAmount(pendingEstimatedTotal, data.household.currency)}"
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f)
                            )
                        }
                    }
                    // testTag gives the button an identifier that test code can look it up by.
                    // Renaming the tag changes that identifier.
                    Button(
                        onClick = onAddNeed,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.testTag("needs_screen_add_button")
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(tr("إضافة", "Add"))
                    }
                }
            }
        }

        // مرشحات الحالة والأولوية
        item {
            // A horizontal scroll keeps all chips on one line instead of wrapping when they exceed
            // the screen width.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Pending and Purchased act as a two-way switch. Tapping the already selected chip
                // leaves it selected, so exactly one status view is always active.
                FilterChip(
                    selected = !showPurchased,
                    onClick = { showPurchased = false },
                    label = { Text(tr("المطلوبة", "Pending")) },
                    modifier = Modifier.testTag("filter_needs_pending")
                )
                FilterChip(
                    selected = showPurchased,
                    onClick = { showPurchased = true },
                    label = { Text(tr("تم شراؤها", "Purchased")) },
                    modifier = Modifier.testTag("filter_needs_purchased")
                )
                // The Urgent chip toggles between "urgent" and "ALL". No chip selects "normal" or
                // any other priority.
                FilterChip(
                    selected = priorityFilter == "urgent",
                    onClick = { priorityFilter = if (priorityFilter == "urgent") "ALL" else "urgent" },
                    label = { Text(tr("عاجل", "Urgent")) }
                )
                // The Clear chip appears only while a room, member or priority filter is set. It
                // never touches showPurchased.
                if (roomFilter != "ALL" || memberFilter != "ALL" || priorityFilter != "ALL") {
                    // Resets the local state first, then notifies the caller. The room and member
                    // states are keyed on the initial values. If the caller clears those values in
                    // response, the keys change and both states start again at "ALL", which agrees
                    // with the reset done here.
                    FilterChip(
                        selected = false,
                        onClick = {
                            roomFilter = "ALL"
                            memberFilter = "ALL"
                            priorityFilter = "ALL"
                            onClearInitialFilters()
                        },
                        label = { Text(tr("مسح الفلاتر", "Clear filters")) }
                    )
                }
            }
        }

        // محدد مرشح الغرف (Horizontal ScrollChips)
        item {
            // The room row is always shown. With an empty data.rooms list it holds only the "All
            // rooms" chip.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(
                    selected = roomFilter == "ALL",
                    onClick = { roomFilter = "ALL" },
                    label = { Text(tr("كل الغرف", "All rooms")) }
                )
                // Tapping the selected room chip again turns the room filter back to "ALL".
                // Tapping another room switches directly to that room.
                data.rooms.forEach { room ->
                    FilterChip(
                        selected = roomFilter == room.id,
                        onClick = { roomFilter = if (roomFilter == room.id) "ALL" else room.id },
                        label = { Text(room.name) }
                    )
                }
            }
        }

        // محدد مرشح المشاركين (Horizontal ScrollChips)
        if (data.members.isNotEmpty()) {
            // The member row is omitted when there are no members. A non-"ALL" memberFilter from
            // the initial value then still applies, and only the Clear chip can reset it.
            item {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = memberFilter == "ALL",
                        onClick = { memberFilter = "ALL" },
                        label = { Text(tr("جميع المشاركين", "All participants")) }
                    )
                    data.members.forEach { member ->
                        FilterChip(
                            selected = memberFilter == member.id,
                            onClick = { memberFilter = if (memberFilter == member.id) "ALL" else member.id },
                            label = { Text(member.name) }
                        )
                    }
                }
            }
        }

        // قائمة الاحتياجات أو حالة القائمة الفارغة
        if (filteredNeeds.isEmpty()) {
            // Shown whenever the filters leave nothing, even if data.needs itself is not empty.
            item {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The image takes 70% of the card width at a fixed 150dp height.
                        // ContentScale.Crop fills that box and trims whatever overflows.
                        Image(
                            painter = painterResource(id = R.drawable.img_empty_needs),
                            contentDescription = tr("قائمة الاحتياجات فارغة", "The list of needs is empty"),
                            modifier = Modifier
                                .fillMaxWidth(0.7f)
                                .height(150.dp)
                                .clip(RoundedCornerShape(18.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.height(14.dp))
                        // The headline depends on which status view is active. The hint text below
                        // it is the same in both views.
                        Text(
                            if (showPurchased) tr("لا توجد مشتريات منفذة في هذا التصنيف", "There are no purchases made in this category") else tr("القائمة فارغة حالياً", "The list is currently empty"),
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            tr(
                                "يمكن لأي فرد في العائلة إضافة ما يحتاجه المنزل لكي لا يُنسى عند التسوق.",
                                "Everyone in the family can add what the home needs to make the shopping memorable."
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        } else {
            // Keys let each card keep its identity as sorting or filtering moves it. LazyColumn
            // requires unique keys, so two needs sharing an id would fail at runtime.
            items(
                items = filteredNeeds,
                key = { it.id }
            ) { need ->
                NeedChecklistCard(
                    need = need,
                    currency = data.household.currency,
                    onEdit = { onEditNeed(need) },
                    onMarkPurchased = { onMarkPurchased(need) },
                    onReopen = { onReopenNeed(need) },
                    onDelete = { onDeleteNeed(need) }
                )
            }
        }

        // Adds 90dp of empty space below the last item, in both the empty and the filled state.
        item { Spacer(Modifier.height(90.dp)) }
    }
}

/**
 * Stateless card for one need. It derives its look from status, priority and category, and only
 * invokes the lambdas it receives. The parent binds each lambda to this need.
 */
@Composable
private fun NeedChecklistCard(
    need: NeedItem,
    currency: String,
    onEdit: () -> Unit,
    onMarkPurchased: () -> Unit,
    onReopen: () -> Unit,
    onDelete: () -> Unit
) {
    // Any status other than "purchased" is drawn as pending here.
    val isPurchased = need.status == "purchased"
    // The parsed priority is compared with NeedPriority.URGENT for both the border color and the
    // badge.
    val priority = NeedPriority.fromKey(need.priority)
    val category = PurchaseCategory.fromKey(need.category)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("need_item_card_${need.id}"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            1.dp,
            if (isPurchased) MaterialTheme.colorScheme.outlineVariant else {
                // A purchased card always gets the neutral outline, whatever its priority. Only a
                // pending urgent card gets the translucent error border.
                if (priority == NeedPriority.URGENT) {
                    MaterialTheme.colorScheme.error.copy(alpha = 0.45f)
                } else {
                    MaterialTheme.colorScheme.outlineVariant
                }
            }
        )
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // أيقونة الفئة الديناميكية الصغيرة
                Surface(
                    modifier = Modifier.size(42.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = if (isPurchased) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // A purchased card swaps the category icon for a check mark. The content
                    // description stays the category label either way.
                    Icon(
                        imageVector = if (isPurchased) Icons.Rounded.CheckCircle else categoryIconFor(category.key),
                        contentDescription = category.label,
                        modifier = Modifier.padding(10.dp),
                        tint = if (isPurchased) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary
                    )
                }

                Spacer(Modifier.width(12.dp))

                // المعلومات
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // weight(1f) with a single line and ellipsis keeps a long title from
                        // pushing the urgent badge out of the row.
                        Text(
                            text = need.title,
                            style = MaterialTheme.typography.titleMedium.copy(
                                textDecoration = if (isPurchased) TextDecoration.LineThrough else TextDecoration.None
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // Same rule as the border: the badge appears only for pending urgent
                        // needs.
                        if (!isPurchased && priority == NeedPriority.URGENT) {
                            Surface(
                                color = MaterialTheme.colorScheme.errorContainer,
                                shape = RoundedCornerShape(6.dp)
                            ) {
                                // The badge text is the label from the parsed NeedPriority, not
                                // the raw priority string.
                                Text(
                                    priority.label,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    // A blank room or member name is replaced by tr fallback text, so the meta
                    // line never starts with an empty field.
                    val roomName = if (need.roomName.isBlank()) tr("عام", "general") else need.roomName
                    val memberName = if (need.memberName.isBlank()) tr("الجميع", "everyone") else need.memberName
                    // Room, member and quantity are joined with bullets on one line. Anything that
                    // does not fit is cut off with an ellipsis.
                    Text(
                        "$roomName • $memberName • الكمية: ${need.quantityLabel}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Spacer(Modifier.width(8.dp))

                // السعر
                if (need.estimatedPrice > 0) {
                    // The price is shown only when it is above zero, so a zero price leaves the
                    // row without an amount.
                    Text(
                        formatAmount(need.estimatedPrice, currency),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // The note and its spacer are added only for a non-null, non-blank note, so cards
            // without one stay compact.
            if (!need.note.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    need.note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // A fixed gap separates the content from the action footer whether or not a note was
            // shown.
            Spacer(Modifier.height(10.dp))
            // تذييل البطاقة / أزرار الإجراءات
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Exactly one primary action is shown. Reopen applies to purchased needs and
                // mark-purchased to pending ones, and each forwards to its own callback.
                if (isPurchased) {
                    FilledTonalButton(
                        onClick = onReopen,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.height(48.dp)
                    ) {
                        Icon(Icons.Default.RestartAlt, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(tr("نقل للقائمة", "Move to the list"))
                    }
                } else {
                    // The per-need tag embeds need.id, so each card's button gets a distinct
                    // identifier.
                    FilledTonalButton(
                        onClick = onMarkPurchased,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier
                            .height(48.dp)
                            .testTag("mark_purchased_${need.id}")
                    ) {
                        Icon(Icons.Default.ShoppingCart, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(tr("تم الشراء", "Purchased"))
                    }
                }

                // Edit and Delete appear in both states, grouped at the row's end by SpaceBetween.
                Row {
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Default.Edit, contentDescription = tr("تعديل", "Modify"), tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                    }
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Default.Delete, contentDescription = tr("حذف", "Delete"), tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}
