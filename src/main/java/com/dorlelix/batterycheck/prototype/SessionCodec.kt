/*
 * Converts recorded battery sessions to and from a JSON backup string, and writes one session as
 * CSV. encode turns the backup into nested JSON objects and writes absent readings as explicit
 * JSON null. decode rebuilds it field by field through small JSONObject helpers, throwing on any
 * missing, mistyped or out-of-range value, and enforces the limits from SessionData. csv uses only
 * a session's samples and unit.
 */
package com.dorlelix.batterycheck.prototype

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object SessionCodec {
    fun encode(backup: SessionBackup): String {
        // A session that is still recording has a null end, and decode rejects a null ended, so
        // encoding one would give a backup that cannot be restored.
        require(backup.sessions.none { it.ended == null }) { "Stop recording before backup" }
        val sessionsJson = JSONArray()
        backup.sessions.forEach { session ->
            val samplesJson = JSONArray()
            // Null readings are written as JSONObject.NULL rather than left out, because decode
            // requires every key to be present and only then accepts null.
            session.samples.forEach { sample ->
                samplesJson.put(
                    JSONObject()
                        .put("time", sample.time)
                        .put("elapsed", sample.elapsed)
                        .put("segment", sample.segment)
                        .put("percent", sample.percent ?: JSONObject.NULL)
                        .put("current", sample.current ?: JSONObject.NULL)
                        .put("voltage", sample.voltage ?: JSONObject.NULL)
                        .put("temperature", sample.temperature ?: JSONObject.NULL)
                        .put("status", sample.status)
                        .put("source", sample.source)
                        .put("rawCurrent", sample.rawCurrent ?: JSONObject.NULL)
                        .put("rawVoltage", sample.rawVoltage ?: JSONObject.NULL),
                )
            }
            sessionsJson.put(
                JSONObject()
                    .put("id", session.id)
                    .put("started", session.started)
                    .put("ended", session.ended ?: JSONObject.NULL)
                    .put("unit", session.unit.name)
                    .put("note", session.note)
                    .put("samples", samplesJson),
            )
        }
        // decode checks format and schema before anything else to decide whether to accept the
        // payload.
        return JSONObject()
            .put("format", "bateli-local-backup")
            .put("schema", 1)
            .put("theme", backup.theme)
            .put("unit", backup.unit.name)
            .put("sessions", sessionsJson)
            .toString()
    }

    /**
     * Reads a nullable reading: the key must exist, an explicit null yields null, and anything
     * else must be a finite Number within min..max inclusive. For percent, 100.0 passes, while
     * 100.5 or a string throws.
     */
    private fun JSONObject.number(key: String, min: Double, max: Double): Double? {
        require(has(key)) { "Missing $key" }
        if (isNull(key)) return null
        val value = get(key)
        require(value is Number) { "Invalid $key" }
        return value.toDouble().takeIf { it.isFinite() && it in min..max } ?: throw IllegalArgumentException("Invalid $key")
    }

    /**
     * Accepts only values that org.json holds as Int or Long, so 5.0 parsed as a Double is
     * rejected rather than truncated.
     */
    private fun JSONObject.integer(key: String): Long {
        val value = get(key)
        require(value is Int || value is Long) { "Invalid $key" }
        return value.toLong()
    }

    private fun JSONObject.text(key: String, max: Int): String {
        val value = get(key)
        require(value is String && value.length <= max) { "Invalid $key" }
        return value
    }

    /**
     * The key must be present and null passes through; a Long outside the Int range is rejected
     * before narrowing.
     */
    private fun JSONObject.raw(key: String): Int? {
        require(has(key))
        if (isNull(key)) return null
        val number = integer(key)
        require(number in Int.MIN_VALUE..Int.MAX_VALUE)
        return number.toInt()
    }

    fun decode(payload: String): SessionBackup {
        // The limit counts UTF-8 bytes, not characters.
        require(payload.toByteArray(Charsets.UTF_8).size <= MAX_BACKUP_BYTES) { "Backup exceeds 12 MB" }
        val tokenizer = JSONTokener(payload)
        val root = tokenizer.nextValue() as? JSONObject ?: error("Invalid backup root")
        // The payload must contain exactly one JSON object and nothing after it.
        require(tokenizer.nextClean() == '\u0000') { "Unexpected trailing data" }
        require(root.getString("format") == "bateli-local-backup" && root.integer("schema") == 1L) { "Unsupported backup format" }
        val theme = root.text("theme", 16)
        require(theme in listOf("Dark", "Light", "System")) { "Invalid theme" }
        val unit = CurrentUnit.valueOf(root.text("unit", 32))
        val sessionsJson = root.getJSONArray("sessions")
        require(sessionsJson.length() <= MAX_HISTORY_SESSIONS) { "Too many sessions" }
        var historySamples = 0
        // Holds every accepted ID, so add returns false on a repeat and the duplicate check fails.
        val ids = linkedSetOf<String>()
        val sessions = (0 until sessionsJson.length()).map { i ->
            val json = sessionsJson.getJSONObject(i)
            val id = json.text("id", 64)
            require(id.matches(Regex("[a-zA-Z0-9-]{1,64}")) && ids.add(id)) { "Invalid or duplicate session ID" }
            val started = json.integer("started")
            require(started > 0)
            require(json.has("ended") && !json.isNull("ended")) { "Stop recording before making a backup" }
            val ended = json.integer("ended")
            require(ended >= started)
            val sessionUnit = CurrentUnit.valueOf(json.text("unit", 32))
            val note = json.text("note", 128)
            val samplesJson = json.getJSONArray("samples")
            require(samplesJson.length() <= MAX_SESSION_SAMPLES) { "Session exceeds sample limit" }
            // The running total spans sessions: three sessions of 3,600 samples each pass one by
            // one, but the third fails at 10,800 against the cap of 10,000.
            historySamples += samplesJson.length()
            require(historySamples <= MAX_HISTORY_SAMPLES) { "History exceeds sample limit" }
            // Starting at -1 lets the first sample take any non-negative value; later samples may
            // repeat but never drop below the previous one.
            var previousElapsed = -1L
            var previousSegment = -1
            val samples = (0 until samplesJson.length()).map { j ->
                val sample = samplesJson.getJSONObject(j)
                val time = sample.integer("time")
                require(time > 0)
                val elapsed = sample.integer("elapsed")
                require(elapsed >= 0 && elapsed >= previousElapsed)
                val segment = sample.integer("segment")
                require(segment in 0..Int.MAX_VALUE && segment >= previousSegment)
                previousElapsed = elapsed
                previousSegment = segment.toInt()
                SessionSample(
                    time = time,
                    elapsed = elapsed,
                    segment = segment.toInt(),
                    percent = sample.number("percent", 0.0, 100.0),
                    current = sample.number("current", -2_147_483_648.0, 2_147_483_647.0),
                    voltage = sample.number("voltage", 0.0, 2_147_483.647),
                    temperature = sample.number("temperature", -214_748_364.8, 214_748_364.7),
                    status = sample.text("status", 64),
                    source = sample.text("source", 64),
                    rawCurrent = sample.raw("rawCurrent"),
                    rawVoltage = sample.raw("rawVoltage"),
                )
            }
            RecordedSession(id, started, ended, sessionUnit, note, samples)
        }
        return SessionBackup(theme, unit, sessions)
    }

    // Quotes a CSV field and prefixes values that a spreadsheet could read as a formula.
    private fun csvText(value: String): String {
        // A leading =, +, - or @, even after spaces, gets a single quote prepended, so " -5"
        // becomes "' -5"; embedded quotes are then doubled.
        val guarded = if (value.trimStart().firstOrNull() in listOf('=', '+', '-', '@')) "'$value" else value
        return "\"${guarded.replace("\"", "\"\"")}\""
    }

    /**
     * Each sample gives one CRLF-terminated row, and the session's unit name is repeated in the
     * last column of every row.
     */
    fun csv(session: RecordedSession): String = buildString {
        append("time_epoch_ms,elapsed_realtime_ms,segment,level_percent,current_mA,voltage_V,temperature_C,net_battery_power_W,status,source,raw_current,raw_voltage_mV,current_interpretation\r\n")
        session.samples.forEach { sample ->
            append(
                listOf(
                    sample.time.toString(),
                    sample.elapsed.toString(),
                    sample.segment.toString(),
                    sample.percent.formatFixed(),
                    sample.current.formatFixed(),
                    sample.voltage.formatFixed(),
                    sample.temperature.formatFixed(),
                    sample.power.formatFixed(),
                    csvText(sample.status),
                    csvText(sample.source),
                    sample.rawCurrent?.toString().orEmpty(),
                    sample.rawVoltage?.toString().orEmpty(),
                    csvText(session.unit.name),
                ).joinToString(","),
            )
            append("\r\n")
        }
    }

    /**
     * Locale.ROOT keeps a period as the decimal point, so 3.5 becomes 3.500000 and no comma
     * appears inside a number; null becomes an empty cell.
     */
    private fun Double?.formatFixed(): String = this?.let { String.format(Locale.ROOT, "%.6f", it) }.orEmpty()
}
