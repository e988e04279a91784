/*
 * Holds fixed ARGB colors for a dark theme, a light theme and one error color per theme; Theme.kt
 * maps them onto Material 3 color roles, so one value can back several roles.
 */
package tr.com.aldalia.tcv3ble.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Atolye color palette for the Dark/Light themes.
 */
object AtolyePalette {
    // ── Dark theme ──
    val DarkBackground = Color(0xFF16140F)
    val DarkSurface = Color(0xFF1F1C16)
    val DarkOnBackground = Color(0xFFF2EEE6)
    val DarkOnSurfaceVariant = Color(0xFFB9B2A4)
    val DarkPrimary = Color(0xFFC9D9D9)
    val DarkSecondary = Color(0xFFC8A96A)
    /**
     * Same value as DarkBackground, so content on primary and error surfaces is drawn in the
     * background color.
     */
    val DarkOnPrimary = Color(0xFF16140F)

    // ── Light theme ──
    val LightBackground = Color(0xFFFAF9F5)
    val LightSurface = Color(0xFFFFFFFF)
    val LightOnBackground = Color(0xFF1E1E1E)
    val LightOnSurfaceVariant = Color(0xFF5A564E)
    val LightPrimary = Color(0xFF3E5C5C)
    val LightSecondary = Color(0xFF8A6E3A)
    val LightOnPrimary = Color(0xFFFFFFFF)

    // ── Semantic ──
    val ErrorDark = Color(0xFFE39B92)
    val ErrorLight = Color(0xFF8C3A2E)
}
