/*
 * Drives the whole AI greeting path under Robolectric. Settings are saved to the
 * FlutterSharedPreferences file. A Bluetooth ACL-connected broadcast for the saved car starts the
 * flow, and local ChatServer and VoiceServer instances answer the HTTP calls. connectAndGreet is
 * the shared driver; each test then checks the started AudioService intent, the prompts ChatServer
 * recorded, or that nothing started. JUnit makes a new instance per test, so each test gets fresh
 * servers, and @After stops them.
 */
package com.ixbelor.voicecloning

import android.accounts.Account
import android.accounts.AccountManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.google.api.client.util.DateTime
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.EventAttendee
import com.google.api.services.calendar.model.EventDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.servers.CalendarServer
import stubs.servers.ChatServer
import stubs.servers.VoiceServer
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class AIGreetingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The keys here must equal the saved openAiApiKey and elevenLabsApiKey; changing only one side
     * makes that server answer 401.
     */
    private val chat = ChatServer("chat-key")
    private val voice = VoiceServer("voice-key")

    @Before
    fun saveSettings() {
        // Each URL is the server root plus the path AIService would otherwise use. The voice URL
        // ends with a slash because the voice ID is appended to it.
        prefs.edit()
            .putString("flutter.userName", "Ada")
            .putString("flutter.language", "French")
            .putLong("flutter.audioDelay", 2)
            .putString("flutter.openAiApiKey", "chat-key")
            .putString("flutter.openAiUrl", chat.url + "v1/chat/completions")
            .putString("flutter.elevenLabsApiKey", "voice-key")
            .putString("flutter.elevenLabsUrl", voice.url + "v1/text-to-speech/")
            .putString("flutter.voiceId", "ada-voice")
            .commit()
        // Every test starts with one entry named My Car of audioType AI with the calendar off; the
        // calendar test overwrites it.
        saveCar(useCalendar = false)
    }

    @After
    fun stopServers() {
        chat.stop()
        voice.stop()
    }

    /**
     * useCalendar is written as a quoted string inside the JSON, for example "false", not as a
     * JSON boolean.
     */
    private fun saveCar(useCalendar: Boolean) = prefs.edit()
        .putString("flutter.devices", """[{"deviceName":"My Car","audioType":"AI","useCalendar":"$useCalendar"}]""").commit()

    /** Connects the car, waits for the servers until the greeting is scheduled or fails, and runs the 2 s delay. */
    private fun connectAndGreet(): Intent? {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("My Car")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        var waits = 0
        // Polls while the next main-looper task is not in the future, no AIService log has
        // appeared, and fewer than 3000 rounds (about 60 s of sleeps) have run. A task scheduled
        // ahead means playback is queued, and an AIService log means the greeting failed.
        while (looper.nextScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis() &&
            ShadowLog.getLogsForTag("AIService").isEmpty() && waits++ < 3000) {
            // idle runs work already due on the main looper, and the sleep gives the server
            // threads time to answer.
            looper.idle()
            Thread.sleep(20)
        }
        // Nothing may start within the first second, showing the 2 s audioDelay holds. After the
        // next second the started service, or null, is returned.
        looper.idleFor(1, SECONDS)
        assertNull(shadowOf(app).nextStartedService)
        looper.idleFor(1, SECONDS)
        return shadowOf(app).nextStartedService
    }

    @Test
    fun aiGreetingIsSpokenInTheClonedVoiceAfterTheDelay() {
        val intent = connectAndGreet()!!
        assertEquals(AudioService::class.java.name, intent.component?.className)
        val audio = File(intent.getStringExtra("audioPath")!!)
        assertEquals(app.cacheDir, audio.parentFile)
        // RIFF is the start of the WAV that VoiceServer returns, so the bytes reached the file
        // unchanged despite the .mp3 name.
        assertEquals("RIFF", String(audio.readBytes().copyOf(4)))
        // single() also fails if the chat server was called more than once.
        assertTrue(chat.prompts.single().contains("Ada") && chat.prompts.single().contains("French"))
    }

    @Test
    fun refusedVoiceKeyPlaysNothing() {
        // VoiceServer now answers 401, post throws, and AIService logs the error, which also ends
        // the polling loop early.
        prefs.edit().putString("flutter.elevenLabsApiKey", "wrong").commit()
        assertNull(connectAndGreet())
        // The chat request still ran once, so the failure came at the speech step.
        assertEquals(1, chat.prompts.size)
    }

    @Test
    fun onlyTodaysUpcomingConfirmedAndAcceptedEventsReachThePrompt() {
        val now = System.currentTimeMillis()
        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // later lies halfway between now and the next local midnight: at 18:00 it is 21:00, so it
        // is upcoming and still today.
        val later = now + (midnight - now) / 2
        fun event(summary: String, start: Long, status: String = "confirmed", response: String = "accepted") = Event()
            .setSummary(summary).setStatus(status)
            .setStart(EventDateTime().setDateTime(DateTime(start)))
            .setEnd(EventDateTime().setDateTime(DateTime(start + 2 * 3600_000)))
            .setAttendees(listOf(EventAttendee().setEmail("ada@example.com").setResponseStatus(response)))
        // Only Standup passes every rule. Tomorrow starts after midnight, Cancelled and Declined
        // carry those statuses, and Breakfast started an hour ago but ends an hour from now.
        // CalendarServer, which filters by end time, still returns Breakfast, so only a start-time
        // check drops it.
        val calendar = CalendarServer(listOf(event("Tomorrow", midnight + 3600_000), event("Standup", later),
            event("Breakfast", now - 3600_000), event("Cancelled", later, status = "cancelled"),
            event("Declined", later, response = "declined")))
        // GoogleAuthUtil issues a token only for a com.google account present in AccountManager.
        // The name also matches the saved accountName and the attendee email.
        shadowOf(AccountManager.get(app)).addAccount(Account("ada@example.com", "com.google"))
        prefs.edit().putString("flutter.accountName", "ada@example.com").putString("flutter.calendarUrl", calendar.url).commit()
        saveCar(useCalendar = true)
        try {
            connectAndGreet()!!
        } finally {
            // Stops the calendar server even when the !! above throws because no greeting started.
            calendar.stop()
        }
        val prompt = chat.prompts.single()
        assertTrue(prompt.contains("Standup"))
        for (dropped in listOf("Tomorrow", "Breakfast", "Cancelled", "Declined")) assertFalse(prompt.contains(dropped))
    }

    @Test
    fun noSavedAccountGivesNoEvents() {
        // With no accountName saved, fetchEvents gives an empty list rather than throwing.
        assertEquals(emptyList<Event>(), runBlocking { CalendarService(app).fetchEvents() })
    }
}
