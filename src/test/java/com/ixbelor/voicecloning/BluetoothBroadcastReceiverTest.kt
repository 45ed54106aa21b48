/*
 * Tests which Bluetooth connections make BluetoothBroadcastReceiver start AudioService with a
 * recorded file. The saved list has one entry with a path and one with an empty path, and
 * audioDelay is 5 s. connect sends the ACL broadcast and runs due main-looper work. greetedWith
 * lets the 5 s pass and takes the next started service, consuming it so the next check starts
 * empty.
 */
package com.ixbelor.voicecloning

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class BluetoothBroadcastReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun saveDevices() {
        prefs.edit()
            .putString("flutter.devices", """[{"deviceName":"My Car","audioType":"Recorded","audioPath":"/sdcard/hi.mp3"},
                {"deviceName":"Speaker","audioType":"Recorded","audioPath":""}]""")
            .putLong("flutter.audioDelay", 5)
            .commit()
    }

    private fun connect(name: String) {
        // The same address is reused every time; only the device name decides which entry matches.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName(name)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        looper.idle()
    }

    private fun greetedWith(): String? {
        looper.idleFor(5, SECONDS)
        return shadowOf(app).nextStartedService?.getStringExtra("audioPath")
    }

    @Test
    fun savedDeviceStartsItsRecordingAfterTheDelay() {
        // Case and surrounding spaces differ from the saved "My Car", yet the entry must still
        // match.
        connect(" my car ")
        // After 4 s nothing has started; the fifth second crosses the 5 s delay.
        looper.idleFor(4, SECONDS)
        assertNull(shadowOf(app).nextStartedService)
        looper.idleFor(1, SECONDS)
        val intent = shadowOf(app).nextStartedService
        assertEquals(AudioService::class.java.name, intent.component?.className)
        assertEquals("/sdcard/hi.mp3", intent.getStringExtra("audioPath"))
    }

    @Test
    fun unknownDeviceOrEntryWithoutActionPlaysNothing() {
        connect("Headphones")
        assertNull(greetedWith())
        connect("Speaker")
        assertNull(greetedWith())
    }

    @Test
    fun greetingFrequency() {
        prefs.edit().putString("flutter.greetFrequency", "once_per_day").commit()
        connect("My Car")
        assertEquals("/sdcard/hi.mp3", greetedWith())
        connect("My Car")
        // With once_per_day, a second connection on the same day starts nothing.
        assertNull(greetedWith())

        prefs.edit().putString("flutter.greetFrequency", "every_time").commit()
        // Switching to every_time greets again although a greeting already ran today.
        connect("My Car")
        assertEquals("/sdcard/hi.mp3", greetedWith())
    }
}
