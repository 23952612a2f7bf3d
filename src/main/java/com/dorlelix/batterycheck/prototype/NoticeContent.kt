package com.dorlelix.batterycheck.prototype

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The notice card's body: the message and a Dismiss control that clears it.
 */
@Composable
internal fun noticeContent(text: String, onDismiss: () -> Unit) {
    Text(text)
    RaisedTextButton(onClick = onDismiss) { Text("Dismiss") }
}
