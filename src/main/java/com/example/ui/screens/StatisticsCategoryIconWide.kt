package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.categoryIconFor

/**
 * Same function as statisticsCategoryIconCompact; every call goes straight to categoryIconFor.
 */
internal val statisticsCategoryIconWide: (String) -> ImageVector = ::categoryIconFor
