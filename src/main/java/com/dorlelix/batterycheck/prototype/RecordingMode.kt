/*
 * Session owner modes; each label goes to store.start and to stop notes.
 */
package com.dorlelix.batterycheck.prototype

enum class RecordingMode(val label: String) { FOREGROUND("Foreground only"), BACKGROUND("Background") }
