/*
 * Renders the Appearance heading and a Dark/Light/System picker. A pick sets themeState, so
 * composables that read it update, and then stores the same string under "theme" in the given
 * preferences.
 */
package com.dorlelix.batterycheck.prototype

import android.content.SharedPreferences

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.AppearanceContent(
    prefs: SharedPreferences,
    themeState: MutableState<String>
) {
    Text(
        text = "Appearance",
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp
    )
    // apply() saves in the background, so the screen changes before the write finishes.
    SegmentedChoices(
        choices = listOf("Dark", "Light", "System"),
        selected = themeState.value,
        onSelect = { choice: String ->
            themeState.value = choice
            prefs.edit().putString("theme", choice).apply()
        }
    )
}
