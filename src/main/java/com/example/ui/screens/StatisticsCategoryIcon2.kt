package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.categoryIconFor

/**
 * Same function as statisticsCategoryIcon1; every call goes straight to categoryIconFor.
 */
internal val statisticsCategoryIcon2: (String) -> ImageVector = ::categoryIconFor
