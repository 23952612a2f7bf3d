/*
 * Sets the session, sample and size limits that decode enforces.
 */
package com.dorlelix.batterycheck.prototype

const val MAX_HISTORY_SESSIONS = 30

const val MAX_SESSION_SAMPLES = 3_600

const val MAX_HISTORY_SAMPLES = 10_000

const val MAX_BACKUP_BYTES = 12 * 1024 * 1024
