package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.roomIconFor

/**
 * Same function as statisticsRoomIconCompact; every call goes straight to roomIconFor.
 */
internal val statisticsRoomIconWide: (String) -> ImageVector = ::roomIconFor
