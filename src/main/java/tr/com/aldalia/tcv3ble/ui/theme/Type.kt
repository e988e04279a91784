/*
 * Builds a Material 3 Typography whose font families are looked up at runtime by resource name, so
 * theming still works when the font files are not present. fontFamilyOrNull turns each name into a
 * font resource id, drops the names that are not found, and remembers the resulting family.
 * rememberAtolyeTypography calls it twice, once for a display family and once for a body family,
 * and puts those two families into all fifteen text styles. Display and headline styles use the
 * display family at Light weight, while title, body and label styles use the body family.
 */
package tr.com.aldalia.tcv3ble.ui.theme

import android.content.Context
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * These are file names under res/font, without extensions, matched by name at runtime, so renaming
 * a font file quietly drops that font instead of failing the build.
 */
private const val FONT_DISPLAY = "cormorant_garamond_light"
private const val FONT_BODY_MEDIUM = "inter_medium"
private const val FONT_BODY_REGULAR = "inter_regular"

/**
 * This is composable only because it reads LocalContext and calls remember.
 */
@Composable
private fun fontFamilyOrNull(specs: Array<Pair<String, FontWeight>>): FontFamily? {
    val context = LocalContext.current
    // The key is the array's content hash, because each caller builds a new arrayOf on every
    // recomposition and arrays compare by identity. The context is not part of the key, so the
    // lookup does not run again if the context changes.
    return remember(specs.contentHashCode()) {
        val fonts = specs.mapNotNull { (name, weight) ->
            val id = context.resources.getIdentifier(name, "font", context.packageName)
            // getIdentifier returns 0 when no font resource has that name, and such entries are
            // skipped rather than throwing. A family with only some of its weights found keeps
            // just those weights.
            if (id != 0) Font(id, weight) else null
        }
        // Returning null for an empty result lets callers choose a generic family with the elvis
        // operator.
        if (fonts.isNotEmpty()) FontFamily(fonts) else null
    }
}

/**
 * Cormorant Garamond for display/headlines, Inter for body.
 * Fonts that are not bundled fall back to serif/sans-serif.
 */
@Composable
fun rememberAtolyeTypography(): Typography {
    // The display family asks for a single Light face and becomes FontFamily.Serif when it is
    // absent.
    val display = fontFamilyOrNull(arrayOf(FONT_DISPLAY to FontWeight.Light)) ?: FontFamily.Serif
    // The body family needs only one of its two faces to be found to avoid the SansSerif fallback.
    val body = fontFamilyOrNull(
        arrayOf(
            FONT_BODY_REGULAR to FontWeight.Normal,
            FONT_BODY_MEDIUM to FontWeight.Medium,
        )
    ) ?: FontFamily.SansSerif

    // letterSpacing is given in em, so the tracking grows with font size. For example, labelSmall
    // at 0.16em and 11sp gives about 1.76sp, and displayLarge at 0.10em and 40sp gives 4sp.
    return Typography(
        // Display — Cormorant Garamond, light
        displayLarge = TextStyle(
            fontFamily = display,
            fontWeight = FontWeight.Light,
            fontSize = 40.sp,
            letterSpacing = 0.10.em,
            lineHeight = 48.sp,
        ),
        displayMedium = TextStyle(
            fontFamily = display,
            fontWeight = FontWeight.Light,
            fontSize = 34.sp,
            letterSpacing = 0.10.em,
            lineHeight = 42.sp,
        ),
        displaySmall = TextStyle(
            fontFamily = display,
            fontWeight = FontWeight.Light,
            fontSize = 28.sp,
            letterSpacing = 0.12.em,
            lineHeight = 36.sp,
        ),
        // Headline — same display serif
        headlineLarge = TextStyle(
            fontFamily = display,
            fontWeight = FontWeight.Light,
            fontSize = 30.sp,
            letterSpacing = 0.08.em,
            lineHeight = 38.sp,
        ),
        headlineMedium = TextStyle(
            fontFamily = display,
            fontWeight = FontWeight.Light,
            fontSize = 26.sp,
            letterSpacing = 0.08.em,
            lineHeight = 34.sp,
        ),
        headlineSmall = TextStyle(
            fontFamily = display,
            fontWeight = FontWeight.Light,
            fontSize = 24.sp,
            letterSpacing = 0.08.em,
            lineHeight = 32.sp,
        ),
        // Title
        titleLarge = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Medium,
            fontSize = 20.sp,
            letterSpacing = 0.02.em,
            lineHeight = 26.sp,
        ),
        titleMedium = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            letterSpacing = 0.04.em,
            lineHeight = 22.sp,
        ),
        titleSmall = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            letterSpacing = 0.04.em,
            lineHeight = 20.sp,
        ),
        // Body — Inter
        bodyLarge = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            letterSpacing = 0.01.em,
            lineHeight = 24.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
            letterSpacing = 0.01.em,
            lineHeight = 20.sp,
        ),
        bodySmall = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            letterSpacing = 0.02.em,
            lineHeight = 18.sp,
        ),
        // Label — Inter medium, tracked
        labelLarge = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            letterSpacing = 0.08.em,
            lineHeight = 20.sp,
        ),
        labelMedium = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp,
            letterSpacing = 0.12.em,
            lineHeight = 16.sp,
        ),
        labelSmall = TextStyle(
            fontFamily = body,
            fontWeight = FontWeight.Medium,
            fontSize = 11.sp,
            letterSpacing = 0.16.em,
            lineHeight = 16.sp,
        ),
    )
}
