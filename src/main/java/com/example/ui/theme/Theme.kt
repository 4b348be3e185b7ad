/*
 * Builds a light and a dark Material 3 color scheme from the palette constants, a set of rounded
 * corner shapes, and a theme composable that applies them. At composition the theme picks one
 * scheme from its dark flag and a layout direction from AppLocale.isRtl. It then wraps
 * MaterialTheme in a layout-direction provider, so every screen passed as content sees the colors,
 * shapes, typography and direction together.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.i18n.AppLocale

// --- Light ---
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary              = EmeraldTeal,
    onPrimary            = Color.White,
    primaryContainer     = EmeraldTealSoft,
    onPrimaryContainer   = EmeraldTealDark,
    secondary            = AmberGold,
    onSecondary          = Color(0xFF2D1E00),
    secondaryContainer   = AmberGoldSoft,
    onSecondaryContainer = AmberGoldDark,
    tertiary             = SageGreen,
    onTertiary           = Color.White,
    tertiaryContainer    = SageGreenSoft,
    onTertiaryContainer  = Color(0xFF123824),
    background           = WarmCream,
    onBackground         = InkCharcoal,
    surface              = CrispIvory,
    onSurface            = InkCharcoal,
    surfaceVariant       = WarmSurfaceVariant,
    onSurfaceVariant     = InkMuted,
    error                = Terracotta,
    onError              = Color.White,
    errorContainer       = TerracottaSoft,
    onErrorContainer     = Color(0xFF5E200B),
    outline              = WarmOutline,
    outlineVariant       = WarmOutline.copy(alpha = 0.6f)
)

/**
 * Dark roles pair deep container colors with pale on-colors, mirroring the light scheme; for
 * example, primaryContainer LuminousTealContainer carries onPrimaryContainer 0xFFB2DFDB text.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary              = LuminousTeal,
    onPrimary            = Color(0xFF003733),
    primaryContainer     = LuminousTealContainer,
    onPrimaryContainer   = Color(0xFFB2DFDB),
    secondary            = SoftGold,
    onSecondary          = Color(0xFF3E2600),
    secondaryContainer   = SoftGoldContainer,
    onSecondaryContainer = Color(0xFFFFDFB0),
    tertiary             = Color(0xFF7BC49D),
    onTertiary           = Color(0xFF003820),
    tertiaryContainer    = Color(0xFF194B32),
    onTertiaryContainer  = Color(0xFFC5F0D8),
    background           = DarkCanvas,
    onBackground         = DarkTextPrimary,
    surface              = DarkCard,
    onSurface            = DarkTextPrimary,
    surfaceVariant       = DarkSurfaceVariant,
    onSurfaceVariant     = DarkTextSecondary,
    error                = SoftCoral,
    onError              = Color(0xFF4C1100),
    errorContainer       = SoftCoralContainer,
    onErrorContainer     = Color(0xFFFFDAD0),
    outline              = DarkOutline,
    outlineVariant       = DarkOutline.copy(alpha = 0.6f)
)

// --- Shapes ---
val AppShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = RoundedCornerShape(16.dp),
    large      = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * The darkTheme flag defaults to the system setting, but a caller can pass true or false to force
 * one scheme regardless of the device.
 */
@Composable
fun HousivoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only two schemes exist, so darkTheme true gives primary LuminousTeal and false gives primary
    // EmeraldTeal.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    
    // Layout direction driven by the current locale
    val layoutDirection = if (AppLocale.isRtl) {
        // Right-to-left mirrors start and end for rows, padding and icons in everything below the
        // provider.
        androidx.compose.ui.unit.LayoutDirection.Rtl
    } else {
        androidx.compose.ui.unit.LayoutDirection.Ltr
    }

    // The provider sits outside MaterialTheme, so the direction reaches both the theme's content
    // and any composable that reads LocalLayoutDirection.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides layoutDirection
    ) {
        // AppTypography is passed in from outside this file; shapes and colors come from the
        // values above.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes      = AppShapes,
            typography  = AppTypography,
            content     = content
        )
    }
}
