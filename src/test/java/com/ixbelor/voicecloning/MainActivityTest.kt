/*
 * Checks the battery-optimisation channel that MainActivity registers on its engine. send delivers
 * a MethodCall on that channel and captures whichever reply the handler gives. Known methods are
 * checked against the shadowed PowerManager and the started activity intent, and any other name
 * must answer notImplemented.
 */
package com.ixbelor.voicecloning

import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    /** Sends the call on the battery channel as the Dart side does, and gives back the reply. */
    private fun send(method: String): Pair<String, Any?> {
        var reply: Pair<String, Any?>? = null
        // The handler runs synchronously, so reply is set before send returns; reply!! fails the
        // test if the handler answered neither way.
        activity.flutterEngine!!.dartExecutor.send("com.ixbelor.voicecloning/battery_optimizations", MethodCall(method),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success" to result }
                override fun notImplemented() { reply = "notImplemented" to null }
            })
        return reply!!
    }

    @Test
    fun statusIsThePowerManagersAnswer() {
        // Robolectric's PowerManager reports false until the package is marked as ignoring
        // optimisations.
        assertEquals("success" to false, send("isIgnoringBatteryOptimizations"))
        shadowOf(activity.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations("com.ixbelor.voicecloning", true)
        assertEquals("success" to true, send("isIgnoringBatteryOptimizations"))
    }

    @Test
    fun requestOpensTheSystemScreenForThisApp() {
        assertEquals("success" to null, send("requestIgnoreBatteryOptimizations"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        // The data URI names this app's package with the package: scheme.
        assertEquals(Uri.parse("package:com.ixbelor.voicecloning"), intent.data)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("notImplemented" to null, send("openSettings"))
    }
}
