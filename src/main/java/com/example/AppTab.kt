/*
 * Defines the app's fixed set of tabs. Each tab pairs a localized title with a rounded icon for
 * its selected state and an outlined icon for its unselected state.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.rounded.Analytics
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.ui.graphics.vector.ImageVector

import com.example.i18n.tr

/**
 * Declaration order sets each constant's ordinal and its position in entries. Each title is
 * computed by tr once, when the enum class is first initialized, and keeps that value for the life
 * of the process.
 */
enum class AppTab(
    val title:          String,
    val selectedIcon:   ImageVector,
    val unselectedIcon: ImageVector,
) {
    /**
     * Every constant uses the same icon shape in both styles, so only the rounded or outlined
     * variant changes with selection.
     */
    HOME(
        title          = tr("الرئيسية",  "Home"),
        selectedIcon   = Icons.Rounded.Home,
        unselectedIcon = Icons.Outlined.Home,
    ),
    NEEDS(
        title          = tr("الاحتياجات", "Needs"),
        selectedIcon   = Icons.Rounded.Checklist,
        unselectedIcon = Icons.Outlined.Checklist,
    ),
    PURCHASES(
        title          = tr("المشتريات",  "Purchases"),
        selectedIcon   = Icons.Rounded.ReceiptLong,
        unselectedIcon = Icons.Outlined.ReceiptLong,
    ),
    STATS(
        title          = tr("الإحصائيات", "Statistics"),
        selectedIcon   = Icons.Rounded.Analytics,
        unselectedIcon = Icons.Outlined.Analytics,
    ),
    FAMILY(
        title          = tr("العائلة",    "Family"),
        selectedIcon   = Icons.Rounded.Groups,
        unselectedIcon = Icons.Outlined.Groups,
    ),
}
