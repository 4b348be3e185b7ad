package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// --- Emerald Teal (Primary) ---
val EmeraldTeal      = Color(0xFF0D5C63)
val EmeraldTealDark  = Color(0xFF083D42) // content on top of primaryContainer
val EmeraldTealSoft  = Color(0xFFD6ECEE) // tinted surface (primaryContainer)
 
// --- Amber Gold (Secondary) ---
val AmberGold        = Color(0xFFE09F3E)
/**
 * With AmberGoldDark, the light scheme's secondaryContainer and onSecondaryContainer. Change them
 * together to keep text readable.
 */
val AmberGoldSoft    = Color(0xFFFAEBD2)
val AmberGoldDark    = Color(0xFF8C5A0B)
 
// --- Semantic ---
val SageGreen        = Color(0xFF3E7B5B)
val SageGreenSoft    = Color(0xFFDDF0E5)
val Terracotta       = Color(0xFFC85A32) // error in light mode
val TerracottaSoft   = Color(0xFFFBE4DC)
 
// --- Light mode base ---
val WarmCream        = Color(0xFFFAF7F2)
val WarmSurfaceVariant = Color(0xFFF1ECE3)
val CrispIvory       = Color(0xFFFFFFFF)
val WarmOutline      = Color(0xFFE2D9CA)
 
// --- Dark mode ---
val DarkCanvas       = Color(0xFF0F171A) // deepest background (not pure black)
val DarkCard         = Color(0xFF172327) // surface
val DarkSurfaceVariant = Color(0xFF213136)
val DarkOutline      = Color(0xFF2E4248)
 
// Luminous primary for dark
val LuminousTeal     = Color(0xFF4DB6AC)
/**
 * Dark containers stay dim so the pale on-container colours set in ThemeKt remain legible.
 */
val LuminousTealContainer = Color(0xFF134449)
val SoftGold         = Color(0xFFF4B860)
val SoftGoldContainer= Color(0xFF4A3410)
 
// --- Text ---
val InkCharcoal      = Color(0xFF1A2226) // main text in light
val InkMuted         = Color(0xFF5D6A70) // secondary text
val DarkTextPrimary  = Color(0xFFF2EFE9) // main text in dark
val DarkTextSecondary= Color(0xFFA9B7BC)
 
// --- Error in dark mode ---
val SoftCoral        = Color(0xFFEF8A6B)
val SoftCoralContainer = Color(0xFF4D2316)


 
/**
 * Curated accent palette as ARGB values.
 */
val CuratedAccentPalette: List<Long> = listOf(
    0xFF0D5C63,
    0xFFE09F3E,
    0xFF3E7B5B,
    0xFFC85A32,
    0xFF4A6FA5,
    0xFF8E5572,
    0xFF5C6B73,
    0xFF9E7B4F
)
