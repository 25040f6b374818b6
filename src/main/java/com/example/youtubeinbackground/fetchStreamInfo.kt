/*
 * Fetches YouTube stream metadata for a URL on the IO dispatcher, keeping the blocking extractor
 * call off the caller's thread.
 */
package com.example.youtubeinbackground

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo

    internal suspend fun fetchStreamInfo(normalizedUrl: String): StreamInfo = withContext(Dispatchers.IO) {
        // Extractor exceptions are not caught here and reach the caller.
        StreamInfo.getInfo(ServiceList.YouTube, normalizedUrl)
    }
