package com.example.ui.theme

import androidx.compose.material3.Typography

/**
 * The Material 3 type scale, the same in light and dark mode.
 */
val AppTypography: Typography = Typography()
