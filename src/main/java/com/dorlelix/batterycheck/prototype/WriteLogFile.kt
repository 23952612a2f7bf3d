/*
 * Replaces the whole log file and returns any failure as a Result instead of throwing.
 */
package com.dorlelix.batterycheck.prototype

import java.io.File

internal fun writeLogFile(
    logFile: File,
    contents: String,
): Result<Unit> = runCatching {
    logFile.writeText(contents)
}
