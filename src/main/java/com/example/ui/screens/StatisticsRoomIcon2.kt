package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.roomIconFor

/**
 * Same function as statisticsRoomIcon1; every call goes straight to roomIconFor.
 */
internal val statisticsRoomIcon2: (String) -> ImageVector = ::roomIconFor
