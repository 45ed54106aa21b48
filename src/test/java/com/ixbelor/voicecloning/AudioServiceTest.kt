/*
 * Tests AudioService alone with Robolectric's MediaPlayer and AudioManager shadows. Each test
 * starts the service with an audioPath extra, then checks the focus request, the player state and
 * whether the service stopped itself. @Before registers media info for the one path used, and the
 * create listener keeps the latest MediaPlayer the service built, so player always names the
 * newest one.
 */
package com.ixbelor.voicecloning

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {
    private val audioManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))
    private lateinit var player: MediaPlayer

    @Before
    fun knowTheFile() {
        // MediaInfo(3000, 0) is a 3000 ms track with no preparation delay, which is why idling 3 s
        // reaches completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/hi.mp3"), ShadowMediaPlayer.MediaInfo(3000, 0))
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    /**
     * Creates the service and delivers one start command with startId 1, returning the service
     * instance.
     */
    private fun start(intent: Intent) =
        Robolectric.buildService(AudioService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun playsUnderDuckableFocusAndStopsAtCompletion() {
        val service = start(Intent().putExtra("audioPath", "/sdcard/hi.mp3"))
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audioManager.lastAudioFocusRequest.durationHint)
        assertTrue(player.isPlaying)

        shadowOf(Looper.getMainLooper()).idleFor(3, SECONDS)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // assertSame requires the very request object that was granted to be the one abandoned at
        // completion.
        assertSame(audioManager.lastAudioFocusRequest.audioFocusRequest, audioManager.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun secondStartReleasesTheFirstPlayerAndFocus() {
        val controller = Robolectric.buildService(AudioService::class.java, Intent().putExtra("audioPath", "/sdcard/hi.mp3"))
            .create().startCommand(0, 1)
        val first = player
        val firstFocus = audioManager.lastAudioFocusRequest.audioFocusRequest

        // A second start on the same instance must release the first player (state END) and
        // abandon its focus before playing again.
        controller.startCommand(0, 2)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertSame(firstFocus, audioManager.lastAbandonedAudioFocusRequest)
        assertTrue(player.isPlaying)
    }

    @Test
    fun focusChanges() {
        val service = start(Intent().putExtra("audioPath", "/sdcard/hi.mp3"))
        val listener = audioManager.lastAudioFocusRequest.listener

        // Transient loss pauses; can-duck lowers the volume to 0.1; gain restores 1.0 and resumes
        // playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player.isPlaying)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.1f, shadowOf(player).leftVolume)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1.0f, shadowOf(player).leftVolume)
        assertTrue(player.isPlaying)

        // Permanent loss releases the player and stops the service.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun noPathStopsTheService() {
        // Without an audioPath extra the service stops itself at once.
        assertTrue(shadowOf(start(Intent())).isStoppedBySelf)
    }
}
