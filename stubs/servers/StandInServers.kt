// Stand-ins for the servers that the app talks to and that can't be had here: the Google Calendar API, a
// chat-completion API in OpenAI's format and a text-to-speech API in ElevenLabs' format. Each is a small HTTP server
// on a free port of 127.0.0.1 (the JDK's com.sun.net.httpserver) that tests start and point the app's URL settings at.
package stubs.servers

import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.EventDateTime
import com.google.api.services.calendar.model.Events
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

abstract class StandInServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                answer(exchange)
            } catch (e: Exception) {
                500 to e.toString().toByteArray()
            }
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    protected abstract fun answer(exchange: HttpExchange): Pair<Int, ByteArray>

    protected fun jsonBody(exchange: HttpExchange): JsonObject =
        Gson().fromJson(String(exchange.requestBody.readBytes()), JsonObject::class.java)

    fun stop() = server.stop(0)
}

/** GET …/calendar/v3/calendars/{calendarId}/events: the events given to it that end after timeMin and start before timeMax, by start. */
class CalendarServer(private val events: List<Event>) : StandInServer() {
    override fun answer(exchange: HttpExchange): Pair<Int, ByteArray> {
        // Any bearer token is accepted, unlike the Calendar API, which rejects invalid tokens.
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) return 401 to "no token".toByteArray()
        if (!exchange.requestURI.path.matches(Regex(".*/calendar/v3/calendars/[^/]+/events"))) return 404 to ByteArray(0)
        val query = exchange.requestURI.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val timeMin = query["timeMin"]?.let { DateTime.parseRfc3339(it).value } ?: Long.MIN_VALUE
        val timeMax = query["timeMax"]?.let { DateTime.parseRfc3339(it).value } ?: Long.MAX_VALUE
        // Cancelled events are returned, whereas the Calendar API omits them by default. Results
        // are always sorted by start, whatever orderBy asks.
        val items = events.filter { millis(it.end) > timeMin && millis(it.start) < timeMax }.sortedBy { millis(it.start) }
        return 200 to GsonFactory.getDefaultInstance().toByteArray(Events().setItems(items))
    }

    private fun millis(time: EventDateTime) = (time.dateTime ?: time.date).value
}

/** POST {"model", "messages"} with the bearer key: no language model can be had, so the answer is made from the messages. */
class ChatServer(private val apiKey: String) : StandInServer() {
    val prompts = CopyOnWriteArrayList<String>()

    override fun answer(exchange: HttpExchange): Pair<Int, ByteArray> {
        // The model field is ignored, while the real API chooses its model from it.
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") return 401 to "bad key".toByteArray()
        val contents = jsonBody(exchange).getAsJsonArray("messages").map { it.asJsonObject["content"].asString }
        prompts.add(contents.joinToString("\n"))
        val text = "Hello! " + contents.last().replace('\n', ' ')
        val answer = mapOf("choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to text))))
        return 200 to Gson().toJson(answer).toByteArray()
    }
}

/** POST …/{voiceId} {"text", "model_id"} with the header xi-api-key: espeak-ng speaks the text, and its WAV comes back. */
class VoiceServer(private val apiKey: String) : StandInServer() {
    override fun answer(exchange: HttpExchange): Pair<Int, ByteArray> {
        if (exchange.requestHeaders.getFirst("xi-api-key") != apiKey) return 401 to "bad key".toByteArray()
        val wav = File.createTempFile("speech", ".wav")
        try {
            // The voice ID in the path and model_id are ignored, so every voice sounds like
            // espeak-ng, while ElevenLabs speaks in the chosen voice.
            val espeak = ProcessBuilder("espeak-ng", "-w", wav.path, jsonBody(exchange)["text"].asString).inheritIO().start()
            if (espeak.waitFor() != 0) return 500 to "espeak-ng failed".toByteArray()
            return 200 to wav.readBytes()
        } finally {
            wav.delete()
        }
    }
}
