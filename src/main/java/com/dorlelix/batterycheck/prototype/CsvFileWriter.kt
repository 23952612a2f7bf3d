/*
 * Writes CSV text as UTF-8 bytes to a content URI, the same way as the backup writer.
 */
package com.dorlelix.batterycheck.prototype

import android.net.Uri

internal fun writeCsvFile(
  activity: MainActivity,
  uri: Uri,
  contents: String
) {
  // use closes the stream even if write throws; a null stream becomes an IllegalStateException.
  activity.contentResolver.openOutputStream(uri, "wt")?.use {
    it.write(contents.toByteArray(Charsets.UTF_8))
  } ?: throw IllegalStateException("Cannot open destination")
}
