package com.ixbelor.voicecloning

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import p2.a_2
import java.util.Calendar
import java.util.TimeZone

class CalendarService(private val context: Context) {

    private val transport: m2.e_2 = f2.a_2.a()
    private val jsonFactory: a_2 = p2.a_2.k()

    // Checks if the user has declined the event
    private fun isUserDeclined(event: t2.a_2, email: String): Boolean {
        val attendees = event.n()
        return attendees?.find { it.n() == email }?.o() == "declined"
    }

    /**
     * Yields an empty list when no account is saved, when nothing is found, or on any exception,
     * so callers never see an error.
     */
    suspend fun fetchEvents(): List<t2.a_2> {
        return withContext(Dispatchers.IO) {
            try {
                val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

                // Get the account email directly from SharedPreferences
                val accountName = sharedPreferences.getString("flutter.accountName", null)

                if (accountName == null) {
                    Log.e("CalendarService", "Account name not found.")
                    return@withContext emptyList()
                }

                // Read-only scope for calendar events, bound to the account name saved in
                // preferences.
                val credential = e2.a_2.d(context, listOf("https://www.googleapis.com/auth/calendar.events.readonly"))
                credential.c(accountName)

                val service = s2.a_2.a_3(transport, jsonFactory, credential)
                    .i("Calendar Integration")
                    .h()

                // Get the current date and set the time to the start of the day (midnight, 00:00)
                val calendar = Calendar.getInstance(TimeZone.getDefault())
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val timeMin = q2.k_2(calendar.timeInMillis)

// Set the time to the start of the next day
                calendar.add(Calendar.DAY_OF_YEAR, 1)  // Move to the next day
                val timeMax = q2.k_2(calendar.timeInMillis)

                Log.d("CalendarService", "Fetching events for today...")

                val events = service.k().a("primary")
                    .z(q2.k_2(System.currentTimeMillis()))  // Fetch events starting now
                    .y(timeMax)  // Until the end of the day
                    .x(true)
                    .w("startTime")
                    .j()

                val items = events.n()
                if (items.isNullOrEmpty()) {
                    Log.d("CalendarService", "No events found for the specified date range.")
                    return@withContext emptyList()
                } else {
                    val currentTime = System.currentTimeMillis()  // Get current time
                    val upcomingEvents = events.n().filter { event ->
                        val startDateTime = event.o()
                        // An event with neither start value is dropped, because isUpcoming
                        // requires a non-null start.
                        val startTimeMillis = startDateTime?.s()?.value ?: startDateTime?.n()?.value
                        val status = event.r()

                        // Strictly later than now, so events already under way are excluded, and
                        // so are any that began since the query ran.
                        val isUpcoming = startTimeMillis?.let { it > currentTime } == true
                        val isDeclined = this@CalendarService.isUserDeclined(event, "user@mail.example")

                        // Only confirmed events are kept; any other status is dropped.
                        isUpcoming && !isDeclined && status == "confirmed"
                    }

                    Log.d("CalendarService", "Found ${upcomingEvents.size} upcoming events.")
                    upcomingEvents.forEach { event ->
                        val summary = event.p()
                        val startDateTime = event.o()
                        val startTime = startDateTime?.s() ?: startDateTime?.n()
                        val meetLink = event.q()
                        Log.d("CalendarService", "Upcoming Event: $summary, Start: $startTime, Meet Link: $meetLink")
                    }

                    return@withContext upcomingEvents
                }
            } catch (e: Exception) {
                Log.e("CalendarService", "Error fetching events", e)
                return@withContext emptyList<t2.a_2>()
            }
        }
    }
}
