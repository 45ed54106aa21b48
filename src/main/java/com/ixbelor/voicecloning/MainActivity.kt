package com.ixbelor.voicecloning

import a4.j_2
import a4.k_2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.flutter.embedding.android.f_2
import io.flutter.embedding.engine.a_2

class MainActivity: f_2() {
    /**
     * The Dart side must use this exact channel name.
     */
    private val CHANNEL = "com.ixbelor.voicecloning/battery_optimizations"

    private fun isIgnoringBatteryOptimizations(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isIgnoringBatteryOptimizations(packageName)
        }
        // Reporting true below API 23 means callers never try to request an exemption there.
        return true // For versions below Android 6.0 (API 23), battery optimization is not applicable
    }

    private fun requestIgnoreBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // Targets this app's package; result.a(null) follows at once, so the reply does not
            // reflect the user's choice and the Dart side has to query again.
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    override fun configureFlutterEngine(flutterEngine: a_2) {
        super.configureFlutterEngine(flutterEngine)

        // Set up the MethodChannel
        k_2(flutterEngine.k().k(), CHANNEL)
            .e { call: j_2, result ->
                when (call.a) {
                    "isIgnoringBatteryOptimizations" -> {
                        result.a(isIgnoringBatteryOptimizations())
                    }
                    "requestIgnoreBatteryOptimizations" -> {
                        requestIgnoreBatteryOptimizations()
                        result.a(null)
                    }
                    else -> {
                        result.c()
                    }
                }
            }
    }

}
