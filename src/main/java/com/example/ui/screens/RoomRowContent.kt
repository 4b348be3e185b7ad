/*
 * Draws one room as a row with a badge built from its icon key and color, its name with a budget
 * line below, and edit and delete buttons. The class implements a composable no-argument function
 * type, so an instance can fill any slot that takes such a lambda and carries its room, callbacks
 * and currency with it. It keeps no state, and each call reads the room's fields again.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.HomeRoom
import com.example.i18n.tr
import com.example.ui.components.RoomBadgeIcon
import com.example.ui.components.formatAmount

internal class RoomRowContent(
    private val room: HomeRoom,
    private val onEditRoom: (HomeRoom) -> Unit,
    private val onDeleteRoom: (HomeRoom) -> Unit,
    private val currency: String,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            RoomBadgeIcon(room.iconKey, room.colorHex, size = 42)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the badge, spacer and two
            // buttons, so the buttons stay at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(room.name, style = MaterialTheme.typography.titleMedium)
                // A budget above zero shows the formatted amount, while 0.0 or a negative value
                // shows the no-ceiling text. tr gets both language variants and returns one of
                // them.
                Text(
                    tr(
                        if (room.monthlyBudget > 0.0) "ميزانية شهرية: ${formatAmount(room.monthlyBudget, currency)}" else "بدون سقف شهري منفصل",
                        if (room.monthlyBudget > 0.0) "Monthly budget:${formatAmount(room.monthlyBudget, currency)}" else "Without a separate monthly ceiling",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Both buttons pass back this row's own room, so the caller knows which room to edit
            // or delete.
            IconButton(onClick = { onEditRoom(room) }) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            IconButton(onClick = { onDeleteRoom(room) }) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
