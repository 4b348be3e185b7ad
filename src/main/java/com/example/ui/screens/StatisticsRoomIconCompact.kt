/*
 * Exposes roomIconFor as a function value from a string to an ImageVector.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.roomIconFor

internal val statisticsRoomIconCompact: (String) -> ImageVector = ::roomIconFor
