/*
 * Reads a user-picked backup through the content resolver into memory in chunks, stops with an
 * error once it would pass the size cap, then decodes the UTF-8 text with SessionCodec.
 */
package com.dorlelix.batterycheck.prototype

import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Every failure here is an IllegalStateException: a null stream from the resolver, or an oversized
 * backup.
 */
internal fun readBackup(activity: MainActivity, uri: Uri): SessionBackup =
    activity.contentResolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Backups are limited to 12 MiB.
            check(out.size() + read <= MAX_BACKUP_BYTES) { "Backup too large" }
            out.write(buffer, 0, read)
        }
        SessionCodec.decode(out.toString("UTF-8"))
    } ?: error("Cannot open backup")
