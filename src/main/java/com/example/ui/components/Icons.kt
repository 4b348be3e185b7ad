/*
 * Maps stored room-icon, avatar and category keys to Material icons, and draws a tinted room
 * badge. Each mapper first converts the key with the enum's fromKey, then an exhaustive when picks
 * the vector. Adding an entry to any of these enums therefore fails to compile until it gets an
 * icon here. RoomBadgeIcon combines roomIconFor with a colour taken from the stored Long and a
 * tint adjusted to the theme's surface luminance.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Bathtub
import androidx.compose.material.icons.rounded.Bed
import androidx.compose.material.icons.rounded.Boy
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Chair
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.ChildFriendly
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Elderly
import androidx.compose.material.icons.rounded.ElderlyWoman
import androidx.compose.material.icons.rounded.Girl
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Kitchen
import androidx.compose.material.icons.rounded.LocalLaundryService
import androidx.compose.material.icons.rounded.Man
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.ShoppingBasket
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material.icons.rounded.Weekend
import androidx.compose.material.icons.rounded.Woman
import androidx.compose.material.icons.rounded.Yard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.data.model.AvatarOption
import com.example.data.model.PurchaseCategory
import com.example.data.model.RoomIconOption

// Every lookup goes through the enum's fromKey, so unknown keys fall back the way the enum says.

fun roomIconFor(key: String): ImageVector = when (RoomIconOption.fromKey(key)) {
    RoomIconOption.KITCHEN -> Icons.Rounded.Kitchen
    RoomIconOption.LIVING -> Icons.Rounded.Weekend
    RoomIconOption.BEDROOM -> Icons.Rounded.Bed
    RoomIconOption.BATHROOM -> Icons.Rounded.Bathtub
    RoomIconOption.STORAGE -> Icons.Rounded.Inventory2
    RoomIconOption.GARDEN -> Icons.Rounded.Yard
    RoomIconOption.KIDS -> Icons.Rounded.ChildCare
    RoomIconOption.DINING -> Icons.Rounded.Restaurant
    RoomIconOption.LAUNDRY -> Icons.Rounded.LocalLaundryService
    // OTHER is the only room option drawn with the generic Home icon.
    RoomIconOption.OTHER -> Icons.Rounded.Home
}

/**
 * Two entries map to the elderly icons and PERSON to the neutral Person icon.
 */
fun avatarIconFor(key: String): ImageVector = when (AvatarOption.fromKey(key)) {
    AvatarOption.FATHER -> Icons.Rounded.Man
    AvatarOption.MOTHER -> Icons.Rounded.Woman
    AvatarOption.BOY -> Icons.Rounded.Boy
    AvatarOption.GIRL -> Icons.Rounded.Girl
    AvatarOption.GRANDPA -> Icons.Rounded.Elderly
    AvatarOption.GRANDMA -> Icons.Rounded.ElderlyWoman
    AvatarOption.PERSON -> Icons.Rounded.Person
}

fun categoryIconFor(key: String): ImageVector = when (PurchaseCategory.fromKey(key)) {
    PurchaseCategory.GROCERIES -> Icons.Rounded.ShoppingBasket
    PurchaseCategory.CLEANING -> Icons.Rounded.CleaningServices
    PurchaseCategory.APPLIANCES -> Icons.Rounded.Devices
    PurchaseCategory.FURNITURE -> Icons.Rounded.Chair
    PurchaseCategory.PERSONAL -> Icons.Rounded.Spa
    PurchaseCategory.KIDS -> Icons.Rounded.ChildFriendly
    // BILLS is the only icon here taken from the AutoMirrored set. It flips horizontally in
    // right-to-left layouts such as Arabic, while the others draw the same in both directions.
    PurchaseCategory.BILLS -> Icons.AutoMirrored.Rounded.ReceiptLong
    PurchaseCategory.MAINTENANCE -> Icons.Rounded.Build
    PurchaseCategory.OTHER -> Icons.Rounded.Category
}

/**
 * size is in dp and scales the whole badge. For example, size 40 gives a 12dp corner radius (40 ×
 * 0.3) and a 22dp icon (40 × 0.55).
 */
@Composable
fun RoomBadgeIcon(iconKey: String, colorHex: Long, size: Int) {
    // Color(Long) reads the low 32 bits as ARGB, so the stored value needs its alpha byte set for
    // the colour to show.
    val color = Color(colorHex)
    // Dark accents vanish on dark surfaces, so the icon is lightened when the theme is dark.
    val tint = if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) lerp(color, Color.White, 0.35f) else color
    // The background is the accent at 16% alpha in both themes. Only the icon tint changes: in a
    // dark theme it sits 35% of the way from the accent towards white.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size * 0.3f).dp))
            .background(color.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center
    ) {
        // Unlike the chip icons, which pass a null description, the badge is announced by its room
        // option's label.
        Icon(
            imageVector = roomIconFor(iconKey),
            contentDescription = RoomIconOption.fromKey(iconKey).label,
            tint = tint,
            modifier = Modifier.size((size * 0.55f).dp)
        )
    }
}
