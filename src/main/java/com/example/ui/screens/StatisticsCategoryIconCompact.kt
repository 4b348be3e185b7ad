/*
 * Exposes categoryIconFor as a function value from a string to an ImageVector.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.components.categoryIconFor

internal val statisticsCategoryIconCompact: (String) -> ImageVector = ::categoryIconFor
