/*
 * Returns the last 200 log lines, or an empty list if the read fails.
 */
package com.dorlelix.batterycheck.prototype

import java.io.File

internal fun readLogTail(logFile: File): List<String> = runCatching {
    logFile.readLines().takeLast(200)
}.getOrDefault(emptyList())
