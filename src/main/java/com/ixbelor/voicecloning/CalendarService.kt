/*
 * Reads the account name from the Flutter preferences, builds a Google Calendar client with the
 * read-only events scope, and lists the primary calendar's remaining events for today. The query
 * runs from now to the next local midnight, with recurring events expanded and ordered by start
 * time. The results are then narrowed to confirmed events that start after now and that the
 * account has not declined. A missing account and any exception raised by the request are logged
 * and turned into an empty list.
 */
package com.ixbelor.voicecloning

import android.content.Context
import android.util.Log
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.calendar.model.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.TimeZone

class CalendarService(private val context: Context) {

    /**
     * Created once per instance and reused by each fetchEvents call.
     */
    private val transport: HttpTransport = AndroidHttp.newCompatibleTransport()
    private val jsonFactory: JsonFactory = GsonFactory.getDefaultInstance()

    // Checks if the user has declined the event
    private fun isUserDeclined(event: Event, email: String): Boolean {
        val attendees = event.attendees
        return attendees?.find { it.email == email }?.responseStatus == "declined"
    }

    suspend fun fetchEvents(): List<Event> {
        // Switches to IO itself, so callers may invoke it from any dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

                // Get the account email directly from SharedPreferences
                val accountName = sharedPreferences.getString("flutter.accountName", null)

                // Without an account name no credential can be selected, so no request is made.
                if (accountName == null) {
                    Log.e("CalendarService", "Account name not found.")
                    return@withContext emptyList()
                }

                val credential = GoogleAccountCredential.usingOAuth2(context, listOf("https://www.googleapis.com/auth/calendar.events.readonly"))
                credential.setSelectedAccountName(accountName)

                // A stored flutter.calendarUrl replaces the root URL; otherwise the library
                // default is used.
                val service = com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential)
                    .setRootUrl(sharedPreferences.getString("flutter.calendarUrl", null) ?: com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL)
                    .setApplicationName("Calendar Integration")
                    .build()

                // Get the current date and set the time to the start of the day (midnight, 00:00)
                val calendar = Calendar.getInstance(TimeZone.getDefault())
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val timeMin = DateTime(calendar.timeInMillis)

// Set the time to the start of the next day
                calendar.add(Calendar.DAY_OF_YEAR, 1)  // Move to the next day
                // Next local midnight is the upper bound; adding one DAY_OF_YEAR keeps wall-clock
                // midnight even on a day with a clock change, where the gap is not 24 hours.
                val timeMax = DateTime(calendar.timeInMillis)

                Log.d("CalendarService", "Fetching events for today...")

                // singleEvents expands recurring events into single instances, which ordering by
                // startTime requires.
                val events = service.events().list("primary")
                    .setTimeMin(DateTime(System.currentTimeMillis()))  // Fetch events starting now
                    .setTimeMax(timeMax)  // Until the end of the day
                    .setSingleEvents(true)
                    .setOrderBy("startTime")
                    .execute()

                val items = events.items
                if (items.isNullOrEmpty()) {
                    Log.d("CalendarService", "No events found for the specified date range.")
                    return@withContext emptyList()
                } else {
                    val currentTime = System.currentTimeMillis()  // Get current time
                    val upcomingEvents = events.items.filter { event ->
                        val startDateTime = event.start
                        // Timed events carry dateTime and all-day events fall back to date; an
                        // event with neither gets no start and is dropped below.
                        val startTimeMillis = startDateTime?.dateTime?.value ?: startDateTime?.date?.value
                        val status = event.status

                        // Strictly after now: an event already under way is excluded even though
                        // the API returns events that have not yet ended.
                        val isUpcoming = startTimeMillis?.let { it > currentTime } == true
                        val isDeclined = isUserDeclined(event, accountName)

                        // Tentative and cancelled events fail this check; only status "confirmed"
                        // passes.
                        isUpcoming && !isDeclined && status == "confirmed"
                    }

                    Log.d("CalendarService", "Found ${upcomingEvents.size} upcoming events.")
                    upcomingEvents.forEach { event ->
                        val summary = event.summary
                        val startDateTime = event.start
                        val startTime = startDateTime?.dateTime ?: startDateTime?.date
                        val meetLink = event.hangoutLink
                        Log.d("CalendarService", "Upcoming Event: $summary, Start: $startTime, Meet Link: $meetLink")
                    }

                    return@withContext upcomingEvents
                }
            } catch (e: Exception) {
                Log.e("CalendarService", "Error fetching events", e)
                return@withContext emptyList<Event>()
            }
        }
    }
}
