/*
 * Shows a household's purchase ledger as one scrolling list, filtered by time range, room, member
 * and a text query, with a running total at the top. The four filter values live in remembered
 * state inside PurchasesLedgerScreen. Changing any of them, or getting a new purchases list,
 * recomputes the filtered list once. The summary card, the empty-state card and the purchase rows
 * all read from that one list. PurchaseRowCard draws each row and passes edit and delete taps back
 * through the callbacks, so the screen itself never changes any purchase.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingBasket
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.model.PurchaseCategory
import com.example.data.model.PurchaseItem
import com.example.i18n.tr
import com.example.ui.components.categoryIconFor
import com.example.ui.components.formatAmount
import com.example.ui.components.formatShortDayTime
import com.example.ui.viewmodel.HouseholdScreenData

import java.util.Calendar

/**
 * Holds only UI filter state; adding, editing and deleting are left to the caller's callbacks, and
 * the screen redraws when the caller passes new data.
 */
@Composable
fun PurchasesLedgerScreen(
    data: HouseholdScreenData,
    onAddPurchase: () -> Unit,
    onEditPurchase: (PurchaseItem) -> Unit,
    onDeletePurchase: (PurchaseItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts on the current calendar month, so the first view covers this month's purchases.
    var range by remember { mutableStateOf(LedgerRange.MONTH) }
    // "ALL" means no room / member filter is applied
    var roomFilter by remember { mutableStateOf("ALL") }
    // Holds a member id or the literal "ALL", the same way roomFilter holds a room id.
    var memberFilter by remember { mutableStateOf("ALL") }
    // Stored as typed, untrimmed; trimming happens only when matching.
    var searchQuery by remember { mutableStateOf("") }

    // Keyed on every input of the filter, so the list is rebuilt only when one of them changes and
    // not on every recomposition.
    val filteredPurchases = remember(data.purchases, range, roomFilter, memberFilter, searchQuery) {
        // "Now" is read only when this block reruns. If the date rolls over while no key changes,
        // TODAY and MONTH keep the old day or month until the next change.
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR)
        val currentMonth = now.get(Calendar.MONTH)
        val currentDayOfYear = now.get(Calendar.DAY_OF_YEAR)

        // Every condition below must hold. An empty purchases list gives an empty result, which
        // switches the screen to the empty-state card.
        data.purchases.filter { item ->
            val itemCalendar = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
            // Compares calendar fields in the device's default time zone. That zone decides which
            // day or month a purchase falls in.
            val matchesRange = when (range) {
                // The year check is needed because DAY_OF_YEAR repeats each year. A purchase made
                // on the same date a year ago has the same day number but is left out.
                LedgerRange.TODAY -> {
                    itemCalendar.get(Calendar.YEAR) == currentYear &&
                        itemCalendar.get(Calendar.DAY_OF_YEAR) == currentDayOfYear
                }

                // Month and year are compared together, so last year's same month does not match.
                // Calendar.MONTH is zero-based on both sides, so the comparison still works.
                LedgerRange.MONTH -> {
                    itemCalendar.get(Calendar.YEAR) == currentYear &&
                        itemCalendar.get(Calendar.MONTH) == currentMonth
                }

                LedgerRange.YEAR -> itemCalendar.get(Calendar.YEAR) == currentYear
                LedgerRange.ALL -> true
            }

            // A room chip stores the room's id, so an item matches only when its roomId equals
            // that id exactly.
            val matchesRoom = roomFilter == "ALL" || item.roomId == roomFilter
            val matchesMember = memberFilter == "ALL" || item.memberId == memberFilter
            // With the query trimmed, a query of only spaces counts as empty and matches
            // everything.
            val query = searchQuery.trim()
            // The match is a case-insensitive substring test on title, room name or member name.
            // For example, "mil" matches a title "Milk".
            val matchesQuery = query.isEmpty() ||
                item.title.contains(query, ignoreCase = true) ||
                item.roomName.contains(query, ignoreCase = true) ||
                item.memberName.contains(query, ignoreCase = true)

            matchesRange && matchesRoom && matchesMember && matchesQuery
        }
    }

    // sumOf over an empty list gives zero, so the card shows a zero amount when nothing matches.
    val totalFiltered = remember(filteredPurchases) { filteredPurchases.sumOf { it.price } }
    val currency = data.household.currency

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The summary card reflects the current filters. Its label names the selected range, and
        // the count and total come from the filtered list, not from all purchases.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.7f)
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            tr("إجمالي المشتريات (${range.label})", "Total Purchases (${range.label})"),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.labelLarge
                        )
                        Text(
                            formatAmount(totalFiltered, currency),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Text(
                            tr(
                                "${filteredPurchases.size} عملية شراء مسجلة",
                                "${filteredPurchases.size} Registered purchase"
                            ),
                            color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Only this button and the row taps call back to the caller; the filters never
                    // do.
                    Button(
                        onClick = onAddPurchase,
                        modifier = Modifier.testTag("purchases_screen_add_button"),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                        Text("إضافة")
                    }
                }
            }
        }

        // Each keystroke updates searchQuery, which is one of the filter keys, so the list narrows
        // as the user types.
        item {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = { Text("بحث بالعناصر أو الغرف") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("purchases_search_input"),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
        }

        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip is drawn per range option in declaration order. Exactly one is
                // selected, because range always holds a single value.
                LedgerRange.entries.forEach { option ->
                    FilterChip(
                        selected = range == option,
                        onClick = { range = option },
                        label = { Text(option.label) },
                        modifier = Modifier.testTag("ledger_range_${option.name}")
                    )
                }
            }
        }

        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(
                    selected = roomFilter == "ALL",
                    onClick = { roomFilter = "ALL" },
                    label = { Text("كل الغرف") }
                )
                // Tapping the selected room again resets the filter to "ALL". For example, tapping
                // room "r1" twice goes r1, then ALL. The room row is always shown, even with no
                // rooms, so the "all" chip stays available.
                data.rooms.forEach { room ->
                    FilterChip(
                        selected = roomFilter == room.id,
                        onClick = { roomFilter = if (roomFilter == room.id) "ALL" else room.id },
                        label = { Text(room.name) }
                    )
                }
            }
        }

        // Unlike the room row, the member row is left out entirely when the household has no
        // members.
        if (data.members.isNotEmpty()) {
            item {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = memberFilter == "ALL",
                        onClick = { memberFilter = "ALL" },
                        label = { Text("كل الأفراد") }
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

        // The empty-state card replaces the rows whenever no purchase passes the filters, whether
        // there are no purchases at all or the filters exclude every one.
        if (filteredPurchases.isEmpty()) {
            item {
                Card(shape = RoundedCornerShape(16.dp)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(Icons.Filled.ShoppingBasket, contentDescription = null, modifier = Modifier.size(34.dp))
                        Text("لا توجد مشتريات بهذا الفلتر", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "عدّل الفلاتر أو أضف عملية شراء جديدة.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        } else {
            // Purchase ids serve as item keys, so they must be unique within the filtered list;
            // LazyColumn rejects repeated keys. The keys also let rows keep their state when the
            // filters reorder or remove items.
            items(filteredPurchases, key = { it.id }) { purchase ->
                PurchaseRowCard(
                    purchase = purchase,
                    currency = currency,
                    onClick = { onEditPurchase(purchase) },
                    onDelete = { onDeletePurchase(purchase) }
                )
            }
        }

        // Adds a small gap after the last row or after the empty-state card.
        item { Spacer(modifier = Modifier.height(6.dp)) }
    }
}

/**
 * Draws one purchase as a tappable card: a category icon, then title and details, then price and a
 * delete button. A tap on the card body calls onClick. A tap on the delete button calls only
 * onDelete, because the inner button takes that tap.
 */
@Composable
private fun PurchaseRowCard(
    purchase: PurchaseItem,
    currency: String,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The stored category key is turned into a PurchaseCategory. Its key picks the icon and its
    // label becomes the icon's content description.
    val category = PurchaseCategory.fromKey(purchase.category)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("purchase_card_${purchase.id}"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(42.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
            ) {
                Icon(
                    imageVector = categoryIconFor(category.key),
                    contentDescription = category.label,
                    modifier = Modifier.padding(10.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            Spacer(modifier = Modifier.width(12.dp))
            // Weight lets this column take the leftover width, pushing the price column to the end
            // edge. Long titles are cut with an ellipsis instead of wrapping.
            Column(modifier = Modifier.weight(1f)) {
                Text(purchase.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank room name or member name is replaced by a fallback word, so the three
                // dot-separated parts always show text.
                Text(
                    "${purchase.roomName.ifBlank { tr("عام", "general") }} • ${purchase.memberName.ifBlank { tr("الجميع", "everyone") }} • ${purchase.quantityLabel}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    formatShortDayTime(purchase.purchasedAtMillis),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(modifier = Modifier.width(8.dp))
            // Stacks the price above the delete button, both aligned to the end edge.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    formatAmount(purchase.price, currency),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Sized to 48dp so the delete tap area stays large, even though the row is dense.
                IconButton(onClick = onDelete, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete purchase")
                }
            }
        }
    }
}
