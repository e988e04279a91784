/*
 * Builds the app's Material 3 theme by choosing the dark or light color scheme from a flag that
 * defaults to the system setting, adding a fixed shape scale and the typography from
 * rememberAtolyeTypography, and passing all three to MaterialTheme. Outside the editor preview it
 * also paints the host Activity's status and navigation bars with the scheme background and sets
 * their icon appearance to match. The schemes and shapes are private top-level values, built once
 * and shared by every call.
 */
package tr.com.aldalia.tcv3ble.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/** Dark color scheme mapping palette to Material 3 roles. */
private val AtolyeDarkColors = darkColorScheme(
    primary = AtolyePalette.DarkPrimary,
    onPrimary = AtolyePalette.DarkOnPrimary,
    primaryContainer = AtolyePalette.DarkSurface,
    onPrimaryContainer = AtolyePalette.DarkPrimary,
    secondary = AtolyePalette.DarkSecondary,
    onSecondary = AtolyePalette.DarkOnPrimary,
    background = AtolyePalette.DarkBackground,
    onBackground = AtolyePalette.DarkOnBackground,
    surface = AtolyePalette.DarkBackground,
    onSurface = AtolyePalette.DarkOnBackground,
    surfaceVariant = AtolyePalette.DarkSurface,
    onSurfaceVariant = AtolyePalette.DarkOnSurfaceVariant,
    error = AtolyePalette.ErrorDark,
    onError = AtolyePalette.DarkOnPrimary,
    outline = AtolyePalette.DarkOnSurfaceVariant,
    outlineVariant = AtolyePalette.DarkSurface
)

/** Light color scheme mapping palette to Material 3 roles. */
private val AtolyeLightColors = lightColorScheme(
    primary = AtolyePalette.LightPrimary,
    onPrimary = AtolyePalette.LightOnPrimary,
    primaryContainer = AtolyePalette.LightSurface,
    onPrimaryContainer = AtolyePalette.LightPrimary,
    secondary = AtolyePalette.LightSecondary,
    onSecondary = AtolyePalette.LightOnPrimary,
    background = AtolyePalette.LightBackground,
    onBackground = AtolyePalette.LightOnBackground,
    surface = AtolyePalette.LightSurface,
    onSurface = AtolyePalette.LightOnBackground,
    surfaceVariant = AtolyePalette.LightBackground,
    onSurfaceVariant = AtolyePalette.LightOnSurfaceVariant,
    error = AtolyePalette.ErrorLight,
    onError = AtolyePalette.LightOnPrimary,
    outline = AtolyePalette.LightOnSurfaceVariant,
    outlineVariant = AtolyePalette.LightBackground
)

/** Atolye shape scale — sharp corners. */
private val AtolyeShapes = Shapes(
    extraSmall = RoundedCornerShape(0.dp),
    small = RoundedCornerShape(0.dp),
    medium = RoundedCornerShape(2.dp),
    large = RoundedCornerShape(2.dp),
    extraLarge = RoundedCornerShape(2.dp)
)

/**
 * TCV3 tema kökü — Atolye estetiğine göre sistem dark/light temaya uyar,
 * status/nav bar'ları tema arka planına göre ayarlanır.
 *
 * TR: Composition kökü. Kendi Activity'nin setContent'i içinde çağır.
 * EN: Composition root. Call within your own Activity's setContent.
 */
@Composable
fun Tcv3Theme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) AtolyeDarkColors else AtolyeLightColors
    val view = LocalView.current
    // isInEditMode is true in the layout preview, where there is no Activity window to change, so
    // the bar setup is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colors follow darkTheme
        // whenever it changes.
        SideEffect {
            // If the view's context is not an Activity, the block returns without touching the
            // bars.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            window.statusBarColor = colorScheme.background.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            // Light bar appearance gives dark icons, so it is turned on for the light scheme and
            // off for the dark one.
            controller.isAppearanceLightStatusBars = !darkTheme
            controller.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    val typography = rememberAtolyeTypography()

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = AtolyeShapes,
        typography = typography,
        content = content
    )
}
