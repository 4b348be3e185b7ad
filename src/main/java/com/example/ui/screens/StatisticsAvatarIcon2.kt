package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.avatarIconFor

/**
 * Same function as statisticsAvatarIcon1; every call goes straight to avatarIconFor.
 */
internal val statisticsAvatarIcon2: (String) -> ImageVector = ::avatarIconFor
