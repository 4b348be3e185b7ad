/*
 * Exposes avatarIconFor as a function value from a string to an ImageVector.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.avatarIconFor

internal val statisticsAvatarIconCompact: (String) -> ImageVector = ::avatarIconFor
