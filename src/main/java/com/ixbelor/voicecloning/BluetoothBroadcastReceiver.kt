/*
 * Greets the user when a Bluetooth ACL connection comes from a device whose trimmed name matches a
 * saved entry. Settings come from the Flutter shared-preferences file: the device list as JSON,
 * greeting frequency, user name, language, delay and prompt. For a match that passes the frequency
 * check, an "AI" entry fetches calendar events on an IO coroutine if the entry enables it and
 * hands them to AIService.generateGreeting on the main thread. Any other entry with an audio path
 * starts AudioService after the delay. The per-device last-greet time is written whenever the
 * frequency check passes, whichever branch ran.
 */
package com.ixbelor.voicecloning

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BluetoothBroadcastReceiver : BroadcastReceiver() {

    // Helper function to check if the voice should be played based on the greeting frequency
    private fun shouldGreet(greetFrequency: String?, lastGreetTime: Long): Boolean {
        // Only "once_per_day" limits greetings: it needs more than 86,400,000 ms since
        // lastGreetTime, so the default of 0 always passes; "every_time", null, empty or any other
        // value greets every time.
        val currentTime = System.currentTimeMillis()
        return when (greetFrequency) {
            "every_time" -> true
            "once_per_day" -> (currentTime - lastGreetTime) > 24 * 60 * 60 * 1000 // 24 hours in milliseconds
            else -> true
        }
    }

    // Update the last greeting time in SharedPreferences
    private fun updateLastGreetTime(sharedPreferences: SharedPreferences, key: String) {
        // apply() updates the in-memory copy at once and writes to disk in the background.
        val editor = sharedPreferences.edit()
        editor.putLong(key, System.currentTimeMillis())
        editor.apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
            // A null device ends handling without logging anything.
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            // Keys read from this file carry the "flutter." prefix; the lastGreetTime_ keys
            // written below do not.
            val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

            device?.let {
                val deviceNameRaw = it.name
                val deviceName = deviceNameRaw?.trim() ?: "Unknown Device"
                Log.d("BluetoothEvent", "Connected device name: $deviceName")

                val matchedDevice = getMatchedDevice(sharedPreferences, deviceName)
                if (matchedDevice != null) {
                    Log.d("BluetoothEvent", "Recognized device: $deviceName")
                    val greetFrequency = sharedPreferences.getString("flutter.greetFrequency", "")
                    // Keyed by name, not address, so two devices with the same name share one
                    // throttle.
                    val lastGreetKey = "lastGreetTime_$deviceName"
                    val lastGreetTime = sharedPreferences.getLong(lastGreetKey, 0L)

                    if (shouldGreet(greetFrequency, lastGreetTime)) {
                        val audioType = matchedDevice["audioType"]
                        val audioPath = matchedDevice["audioPath"]
                        val userName = sharedPreferences.getString("flutter.userName", "") ?: ""
                        val language = sharedPreferences.getString("flutter.language", "en") ?: "en"
                        // The default of 15 applies only when the key is absent; a stored value of
                        // another type makes getLong throw.
                        val delaySeconds = sharedPreferences.getLong("flutter.audioDelay", 15).toInt()

                        if (audioType == "AI") {
                            val basePrompt = sharedPreferences.getString("flutter.basePrompt", null)
                            // Only the string "true", in any letter case, enables calendar events;
                            // any other value or a missing key gives false.
                            val useCalendar = matchedDevice["useCalendar"]?.toBoolean() ?: false

                            val aiService = AIService(context)

                            // Launch a coroutine to handle the API call asynchronously
                            GlobalScope.launch(Dispatchers.IO) {
                                val events = if (useCalendar) {
                                    val calendarService = CalendarService(context)
                                    calendarService.fetchEvents()  // This is a suspending function
                                } else {
                                    emptyList()  // Return an empty list if calendar integration is not enabled
                                }

                                // Switch back to the Main thread to generate the greeting
                                withContext(Dispatchers.Main) {
                                    aiService.generateGreeting(sharedPreferences, basePrompt, userName, language, delaySeconds, events)
                                }
                            }
                        } else if (!audioPath.isNullOrEmpty()) {
                            playAudio(context, audioPath, delaySeconds)
                        } else {
                            Log.d("BluetoothEvent", "No action specified for the recognized device")
                        }

                        // Runs before any delayed playback or the coroutine, and also when the
                        // entry has no action, so it marks the attempt rather than the playback.
                        updateLastGreetTime(sharedPreferences, lastGreetKey)
                    } else {
                        Log.d("BluetoothEvent", "Greeting not required based on frequency settings")
                    }
                } else {
                    Log.d("BluetoothEvent", "Connected device is not recognized")
                }
            }
        }
    }


    private fun getMatchedDevice(sharedPreferences: SharedPreferences, deviceName: String): Map<String, String>? {
        // With no saved list there is nothing to match; otherwise the stored name is trimmed and
        // compared ignoring case, and the first match wins.
        val devicesJson = sharedPreferences.getString("flutter.devices", null) ?: return null
        val devicesList: List<Map<String, String>> = Gson().fromJson(devicesJson, object : TypeToken<List<Map<String, String>>>() {}.type)
        return devicesList.find { it["deviceName"]?.trim().equals(deviceName, ignoreCase = true) }
    }

    /**
     * The start is posted to the main looper, so with the default delay of 15 AudioService starts
     * 15,000 ms after the connection; nothing cancels a pending post.
     */
    internal fun playAudio(context: Context, audioPath: String, delaySeconds: Int) {
        val audioIntent = Intent(context, AudioService::class.java).apply {
            putExtra("audioPath", audioPath)
        }
        Handler(Looper.getMainLooper()).postDelayed({
            context.startService(audioIntent)
        }, delaySeconds * 1000L)
    }
}
