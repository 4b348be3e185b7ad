package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.avatarIconFor

/**
 * Same function as statisticsAvatarIconCompact; every call goes straight to avatarIconFor.
 */
internal val statisticsAvatarIconWide: (String) -> ImageVector = ::avatarIconFor
