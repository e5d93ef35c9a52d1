/*
 * Builds the app's typography on one variable font resource, R.font.arad. Each FontWeight in the
 * family maps to that same file with a different wght axis value. Every Material 3 text style
 * below uses this family, so a style's weight selects which entry, and thus which axis value, is
 * rendered. Typography is handed to MaterialTheme in Theme.kt.
 */
package ir.ixtanex.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ir.ixtanex.android.R

/**
 * Wraps R.font.arad in a Font whose declared weight is used for matching and whose variation
 * setting is the axis value actually drawn. The two need not agree: Normal is drawn at 440 and
 * Medium at 520, not 400 and 500. The opt-in covers FontVariation, which is marked
 * ExperimentalTextApi.
 */
@OptIn(ExperimentalTextApi::class)
private fun arad(
    weight: FontWeight,
    wght: Int,
) = Font(
    resId = R.font.arad,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(wght)),
)

/**
 * Nine entries, one per FontWeight from Thin to Black, all sharing the same file. For example, a
 * style asking for SemiBold resolves to the entry drawn at wght 620.
 */
val AradFontFamily = FontFamily(
    arad(FontWeight.Thin, 100),
    arad(FontWeight.ExtraLight, 200),
    arad(FontWeight.Light, 300),
    arad(FontWeight.Normal, 440),
    arad(FontWeight.Medium, 520),
    arad(FontWeight.SemiBold, 620),
    arad(FontWeight.Bold, 700),
    arad(FontWeight.ExtraBold, 800),
    arad(FontWeight.Black, 900),
)

/**
 * Overrides all fifteen Material 3 roles, each setting the Arad family, a weight, a size and a
 * line height. Display, headline and title roles use Bold or SemiBold, labels use Medium, and body
 * roles use Normal with small letter spacing. For example, bodyLarge is 17sp on a 26sp line with
 * 0.15sp spacing.
 */
val Typography = Typography(
    displayLarge = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 57.sp,
        lineHeight = 64.sp,
    ),
    displayMedium = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 45.sp,
        lineHeight = 52.sp,
    ),
    displaySmall = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 36.sp,
        lineHeight = 44.sp,
    ),
    headlineLarge = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 40.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        lineHeight = 36.sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.15.sp,
    ),
    titleSmall = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 17.sp,
        lineHeight = 26.sp,
        letterSpacing = 0.15.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 23.sp,
        letterSpacing = 0.15.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 19.sp,
        letterSpacing = 0.2.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = AradFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    ),
)
