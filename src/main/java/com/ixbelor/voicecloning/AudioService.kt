/*
 * Plays one audio file per start request as a started service while holding transient, duckable
 * audio focus. onStartCommand drops any earlier focus request, builds and requests a new one, and
 * only when focus is granted passes the path extra to playAudio; a missing path, refused focus or
 * playback exception each end in stopSelf. The player and focus request are shared fields: the
 * focus listener pauses, ducks, resumes or tears down that player, and completion, the next start
 * and onDestroy each abandon focus.
 */
package com.ixbelor.voicecloning

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder
import android.util.Log

class AudioService : Service() {

    /**
     * The current player; null before the first playback, after a permanent focus loss and after
     * onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var audioManager: AudioManager
    private lateinit var audioFocusRequest: AudioFocusRequest

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        abandonAudioFocus()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new start replaces the previous request; a no-op on the first start.
        abandonAudioFocus()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        // Transient focus that lets other apps keep playing at lower volume; it is released on
        // completion, at the next start and again in onDestroy.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener { focusChange ->
                handleAudioFocusChange(focusChange)
            }
            .build()

        // Any result other than GRANTED logs and stops the service without creating a player.
        val result = audioManager.requestAudioFocus(audioFocusRequest)
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            val audioPath = intent?.getStringExtra("audioPath")
            if (audioPath != null) {
                playAudio(audioPath)
            } else {
                Log.e("AudioService", "No audio path provided.")
                stopSelf()
            }
        } else {
            Log.e("AudioService", "Failed to gain audio focus.")
            stopSelf()
        }

        // START_STICKY lets the system recreate the service after it is killed; that restart
        // arrives with a null intent, which takes the missing-path branch and stops again.
        return START_STICKY
    }

    private fun playAudio(audioPath: String) {
        try {
            // A player from an earlier start that is still playing is released before it is replaced.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                setDataSource(audioPath)
                // prepare() is synchronous on the main thread, so an unreadable source throws into
                // the catch below.
                prepare()
                start()
            }

            // The player is not released here; onDestroy releases it once stopSelf takes effect.
            mediaPlayer?.setOnCompletionListener {
                stopSelf()
                abandonAudioFocus()
            }

        } catch (e: Exception) {
            Log.e("AudioService", "Error playing audio: ${e.message}")
            stopSelf()
        }
    }

    private fun handleAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
                stopSelf()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                mediaPlayer?.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                mediaPlayer?.setVolume(0.1f, 0.1f)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                mediaPlayer?.setVolume(1.0f, 1.0f)
                // isPlaying == false is false when the player is null, so nothing restarts after a
                // permanent loss.
                if (mediaPlayer?.isPlaying == false) {
                    mediaPlayer?.start()
                }
            }
        }
    }

    private fun abandonAudioFocus() {
        // audioFocusRequest is assigned right after audioManager in onStartCommand, so checking
        // only the manager covers both fields.
        if (::audioManager.isInitialized) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        }
    }
}
