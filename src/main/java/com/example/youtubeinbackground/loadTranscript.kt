package com.example.youtubeinbackground

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.schabi.newpipe.extractor.stream.SubtitlesStream

    // The request blocks, so callers run this off the main thread.
    internal suspend fun MainActivity.loadTranscript(
        bestSub: SubtitlesStream
    ) {
        // Any failure is only logged, leaving the previous transcript lines unchanged.
        try {
            val client = OkHttpClient()
            val request = Request.Builder().url(bestSub.content).build()
            // An error status is a failure. A missing body becomes an empty string, which is still
            // parsed and published.
            val rawText = client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                response.body?.string() ?: ""
            }

            val parsed = parseTranscript(rawText)

            withContext(Dispatchers.Main) {
                transcriptLinesState.value = parsed
            }

        } catch (e: Exception) {
            Log.e("Transcript", "Error", e)
        }
    }
