/*
 * Turns saved settings and a list of calendar events into spoken audio. generateGreeting reads
 * keys, voice ID and optional endpoint URLs from shared preferences whose keys start with
 * "flutter.". It builds a chat prompt and sends it through post, then sends the returned text
 * through post again to the speech endpoint. It caches the audio bytes and hands the file path to
 * BluetoothBroadcastReceiver.playAudio. All network and file work runs on Dispatchers.IO, and only
 * that final hand-off runs in the caller's context.
 */
package com.ixbelor.voicecloning

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.api.services.calendar.model.Event
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AIService(private val context: Context) {

    private val gson = Gson()

    /**
     * Has a chat-completion API write the greeting, a text-to-speech API speak it in the user's cloned voice, and plays
     * the audio delaySeconds later. A missing key or voice, or a failing server, is logged and nothing is played.
     */
    suspend fun generateGreeting(
        sharedPreferences: SharedPreferences,
        basePrompt: String?,
        userName: String,
        language: String,
        delaySeconds: Int,
        events: List<Event>
    ) {
        // The block yields the cached File or null, and the elvis return after it ends the call
        // before playAudio whenever a setting is missing or any step threw.
        val audioFile = withContext(Dispatchers.IO) {
            try {
                val openAiApiKey = sharedPreferences.getString("flutter.openAiApiKey", null)
                val elevenLabsApiKey = sharedPreferences.getString("flutter.elevenLabsApiKey", null)
                val voiceId = sharedPreferences.getString("flutter.voiceId", null)
                if (openAiApiKey == null || elevenLabsApiKey == null || voiceId == null) {
                    Log.e("AIService", "API key or voice ID not found.")
                    return@withContext null
                }

                // Each event becomes one "- summary, Start: …, Meet Link: …" line. Timed events
                // use dateTime and all-day events fall back to date, and a missing summary or link
                // prints as null. An empty list leaves nothing under the "Today's events:" header.
                val eventLines = events.joinToString("\n") { event ->
                    val start = event.start?.dateTime ?: event.start?.date
                    "- ${event.summary}, Start: $start, Meet Link: ${event.hangoutLink}"
                }
                val messages = listOf(
                    mapOf("role" to "system", "content" to (basePrompt ?: "Write a short greeting to be spoken aloud.")),
                    mapOf("role" to "user", "content" to "My name is $userName. Greet me in $language.\nToday's events:\n$eventLines")
                )
                // A saved URL replaces the public endpoint, so the same code can be pointed at any
                // server speaking the same JSON.
                val chatUrl = sharedPreferences.getString("flutter.openAiUrl", null) ?: "https://api.openai.com/v1/chat/completions"
                val chatAnswer = post(chatUrl, mapOf("model" to "gpt-4o-mini", "messages" to messages), "Authorization", "Bearer $openAiApiKey")
                // Reads choices[0].message.content. A missing field or an empty choices array
                // throws into the catch below, so nothing is played.
                val greeting = gson.fromJson(String(chatAnswer), JsonObject::class.java)
                    .getAsJsonArray("choices")[0].asJsonObject
                    .getAsJsonObject("message")["content"].asString

                // The voice ID is appended directly, so a saved base URL must end with a slash.
                val speechUrl = (sharedPreferences.getString("flutter.elevenLabsUrl", null) ?: "https://api.elevenlabs.io/v1/text-to-speech/") + voiceId
                val speech = post(speechUrl, mapOf("text" to greeting, "model_id" to "eleven_multilingual_v2"), "xi-api-key", elevenLabsApiKey)
                // The name is fixed, so every greeting overwrites the previous file in the cache
                // directory. apply returns the File itself as the block's result.
                File(context.cacheDir, "greeting.mp3").apply { writeBytes(speech) }
            } catch (e: Exception) {
                Log.e("AIService", "Error generating greeting", e)
                null
            }
        } ?: return

        BluetoothBroadcastReceiver().playAudio(context, audioFile.path, delaySeconds)
    }

    /**
     * Serialises body with Gson, sends it with the given auth header and returns the raw response
     * bytes. Any status outside 200..299 throws IOException naming the status and URL, so callers
     * never parse an error body.
     */
    private fun post(url: String, body: Any, keyHeader: String, key: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty(keyHeader, key)
        connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        if (connection.responseCode !in 200..299) {
            throw IOException("HTTP ${connection.responseCode} from $url")
        }
        return connection.inputStream.use { it.readBytes() }
    }
}
