package com.example

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.i18n.tr
import com.example.ui.viewmodel.HouseholdScreenData
import com.example.ui.viewmodel.HouseholdViewModel

@Composable
private fun MainFab(
    bundle: HouseholdScreenData?,
    currentTab: MutableState<AppTab>,
    editingPurchase: MutableState<PurchaseItem?>,
    defaultRoomForSheet: MutableState<String?>,
    defaultMemberForSheet: MutableState<String?>,
    showPurchaseSheet: MutableState<Boolean>,
    editingNeed: MutableState<NeedItem?>,
    showNeedSheet: MutableState<Boolean>
) {
    // Nothing is drawn until household data is loaded, so neither sheet can open before that.
    if (bundle == null) return
    // The FAB only appears on tabs that can add needs or purchases.
    if (selectedTab(currentTab) !in listOf(AppTab.HOME, AppTab.NEEDS, AppTab.PURCHASES)) return
    FloatingActionButton(
        modifier = Modifier.testTag("main_fab"),
        onClick = {
            // Purchases tab opens a fresh purchase sheet; the other tabs open a fresh need sheet.
            if (selectedTab(currentTab) == AppTab.PURCHASES) {
                // Editing target and room/member defaults are cleared before showing the sheet, so
                // it opens blank instead of carrying over values from an earlier edit or a
                // prefilled open.
                setEditingPurchase(editingPurchase, null)
                setDefaultRoomForSheet(defaultRoomForSheet, null)
                setDefaultMemberForSheet(defaultMemberForSheet, null)
                setShowPurchaseSheet(showPurchaseSheet, true)
            } else {
                // Same reset as the purchase branch, so the need sheet also opens blank.
                setEditingNeed(editingNeed, null)
                setDefaultRoomForSheet(defaultRoomForSheet, null)
                setDefaultMemberForSheet(defaultMemberForSheet, null)
                setShowNeedSheet(showNeedSheet, true)
            }
        },
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    ) {
        // The label is chosen by the same tab test as onClick, so it always names the action the
        // button will take.
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = tr(
                if (selectedTab(currentTab) == AppTab.PURCHASES) "تسجيل مشترى" else "إضافة احتياج",
                if (selectedTab(currentTab) == AppTab.PURCHASES) "Buyer registration" else "Add a need"
            )
        )
    }
}

@Composable
private fun topBarTitle(
    bundle: HouseholdScreenData?,
    currentTab: MutableState<AppTab>
) {
    // On HOME this falls back to "Housivo" while the bundle or its household is still null; other
    // tabs show their own title.
    Text(
        text = if (selectedTab(currentTab) == AppTab.HOME) bundle?.household?.name ?: "Housivo"
        else selectedTab(currentTab).title,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.topBarActions(
    viewModel: HouseholdViewModel,
    onSignOut: () -> Unit,
    currentTab: MutableState<AppTab>,
    isAdminState: State<Boolean>
) {
    // Guest mode is checked first, so a guest never sees the admin badge. The guest badge calls
    // onSignOut as its route to signing in.
    if (viewModel.isGuestMode()) {
        Surface(
            onClick = onSignOut,
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
            modifier = Modifier.padding(end = 10.dp).testTag("top_bar_guest_signin_badge"),
            content = {
                Text(
                    text = tr("تسجيل الدخول", "Sign in"),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        )
    } else if (isAdmin(isAdminState)) {
        // The admin badge switches to the FAMILY tab. Users who are neither guest nor admin get no
        // action here.
        Surface(
            onClick = { setSelectedTab(currentTab, AppTab.FAMILY) },
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
            modifier = Modifier.padding(end = 10.dp).testTag("top_bar_admin_badge"),
            content = {
                Text(
                    text = tr("مشرف", "Admin"),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        )
    }
}
