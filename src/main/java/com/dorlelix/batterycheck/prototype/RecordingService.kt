package com.dorlelix.batterycheck.prototype

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background recording: a foreground service with an ongoing notification and a Stop action. It
 * owns the recorder's BACKGROUND session and samples on the recording cadence until that session
 * ends, however it ends.
 */
class RecordingService : Service() {
    private val app get() = application as BateliApplication
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var closing: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(runCatching { CurrentUnit.valueOf(intent.getStringExtra("currentUnit")!!) }.getOrDefault(CurrentUnit.MICROAMPS))
            ACTION_STOP -> {
                app.recorder.serviceClosing()
                closing = app.cleanupScope.launch { app.recorder.stop("Stopped from the notification", RecordingMode.BACKGROUND) }
                finish()
            }
        }
        return START_NOT_STICKY
    }

    private fun start(unit: CurrentUnit) {
        // Android expects the service in the foreground at once after startForegroundService.
        startForeground(NOTIFICATION_ID, notification())
        try {
            app.recorder.start(unit, RecordingMode.BACKGROUND)
        } catch (e: Exception) {
            app.recorder.failStart(e.message ?: "Background recording could not be started.")
            finish()
            return
        }
        scope.launch {
            val sampler = launch {
                val reader = BatteryReader(this@RecordingService)
                while (true) {
                    // Without a receiver, registerReceiver only returns the sticky battery intent.
                    val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    withContext(Dispatchers.IO) { app.recorder.sample(reader.read(battery, unit), RecordingMode.BACKGROUND) }
                    delay(RECORDING_INTERVAL_MS)
                }
            }
            // Stopped from Diags, ended at a limit or by a storage error: the service goes too.
            app.recorder.state.first { it.id == null || it.mode != RecordingMode.BACKGROUND }
            sampler.cancel()
            finish()
        }
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        val pending = closing
        app.cleanupScope.launch {
            pending?.join()
            app.recorder.serviceClosed()
        }
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(
            this, 0, Intent(this, RecordingService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_battery)
            .setContentTitle("Bateli is recording")
            .setContentText("Background recording · a sample about every 10 seconds")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_battery), "Stop", stop).build())
            .build()
    }

    companion object {
        const val ACTION_START = "com.dorlelix.bateli.RECORD_START"
        const val ACTION_STOP = "com.dorlelix.bateli.RECORD_STOP"
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1

        /**
         * Whether the recording notification can be shown now: notifications on for the app, and
         * from Android 13 the permission granted.
         */
        fun notificationsAvailable(context: Context): Boolean =
            (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
    }
}
