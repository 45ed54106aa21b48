/*
 * Hosts the Flutter UI and exposes two battery-optimization calls to Dart over a method channel
 * registered when the engine is configured. One reports whether the app is exempt from battery
 * optimization, the other opens the system prompt asking the user to exempt it; any other method
 * name gets notImplemented.
 */
package com.ixbelor.voicecloning

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    /**
     * Must match the channel name used on the Dart side exactly, or calls never reach this
     * handler.
     */
    private val CHANNEL = "com.ixbelor.voicecloning/battery_optimizations"

    private fun isIgnoringBatteryOptimizations(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isIgnoringBatteryOptimizations(packageName)
        }
        return true // For versions below Android 6.0 (API 23), battery optimization is not applicable
    }

    private fun requestIgnoreBatteryOptimizations() {
        // On API 22 and lower nothing is launched, yet the channel still replies null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // Targets this app's package; result.success(null) follows at once, so the reply does not
            // reflect the user's choice and the Dart side has to query again.
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    /**
     * Method calls arrive on the platform main thread, so the handler can call startActivity and
     * reply directly.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Set up the MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call: MethodCall, result ->
                when (call.method) {
                    "isIgnoringBatteryOptimizations" -> {
                        // Replies with a Boolean, which is always true below API 23.
                        result.success(isIgnoringBatteryOptimizations())
                    }
                    "requestIgnoreBatteryOptimizations" -> {
                        requestIgnoreBatteryOptimizations()
                        result.success(null)
                    }
                    else -> {
                        // Tells Dart the method does not exist, so the Dart call fails instead of
                        // waiting for a reply.
                        result.notImplemented()
                    }
                }
            }
    }

}
