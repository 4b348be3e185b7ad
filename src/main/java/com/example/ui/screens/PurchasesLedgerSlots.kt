/*
 * Holds fixed composable lambdas for the purchases ledger screen: a delete icon, search
 * placeholder and icon, filter labels, add-button content, an empty-state card and a trailing
 * spacer. Each is a val created once when the object initializes, so callers reuse the same lambda
 * instance on every recomposition. All visible text passes an Arabic and an English string to tr.
 * The card wraps emptyStateContent in a bordered Surface, and the card and spacer take
 * LazyItemScope receivers so they can be passed directly as lazy-list item content.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.i18n.tr

internal object PurchasesLedgerSlots {
    /**
     * Unlike the other icons here it has a content description, so accessibility services announce
     * it; it uses the theme's error color.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.DeleteOutline,
            contentDescription = tr("حذف المشترى", "Delete the buyer"),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Placeholder text for a search field, showing both scopes the search covers.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            tr(
                "ابحث في المشتريات أو الغرف أو الأفراد...",
                "Search by purchases, rooms or individuals..."
            )
        )
    }

    internal val allRoomsLabel: @Composable () -> Unit = {
        Text(tr("كل الغرف", "All rooms"))
    }

    /**
     * A null content description makes accessibility services skip this icon as decorative.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Search,
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver lets this fill a Row-based slot such as a button's content: an 18dp
     * icon, a 4dp gap, then the label.
     */
    internal val addButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(tr("تسجيل", "registration"))
    }

    internal val allMembersLabel: @Composable () -> Unit = {
        Text(tr("كل الأفراد", "All individuals"))
    }

    // Empty-state content shown inside the card when no purchases exist
    internal val emptyStateContent: @Composable () -> Unit = {
        Column(
            Modifier.padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // At 42dp and tinted primary, this icon is the largest element in the empty state.
            Icon(
                Icons.Rounded.ReceiptLong,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // The 10dp gap under the icon is wider than the 4dp gap under the title, so the title
            // and hint read as one group.
            Spacer(Modifier.height(10.dp))
            Text(
                tr("لا توجد مشتريات مسجلة هنا بعد", "There are no purchases recorded here yet"),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            // The onSurfaceVariant color and bodySmall style keep this hint visually below the
            // titleMedium heading.
            Text(
                tr(
                    "اضغط على «تسجيل» لإضافة أي فاتورة أو غرض مع ثمنه، أو أنجز طلباً من قائمة الاحتياجات.",
                    "Click on “Register” to add any invoice or item with its price, or complete a request from the list of needs."
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * The card reads emptyStateContent when it composes rather than when this object initializes,
     * so the declaration order of the two properties does not matter.
     */
    internal val emptyStateCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant
            ),
            content = emptyStateContent
        )
    }

    /**
     * Adds a blank 76dp item that scrolls with the list, leaving empty space after the last entry.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(76.dp))
    }
}
