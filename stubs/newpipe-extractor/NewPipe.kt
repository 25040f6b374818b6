// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which no registry here serves: only the
// members that the app calls. Its one service reads video data from the stand-in video service of stubs/video-service,
// whose address is the JVM system property "video.service.url" (default: this machine).
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    private var downloader: Downloader? = null

    @JvmStatic
    fun init(downloader: Downloader) {
        this.downloader = downloader
    }

    @JvmStatic
    fun getDownloader(): Downloader? = downloader
}

class StreamingService internal constructor(private val addressProperty: String, private val defaultAddress: String) {
    internal val baseUrl: String get() = System.getProperty(addressProperty, defaultAddress)
}

object ServiceList {
    @JvmField
    val YouTube = StreamingService("video.service.url", "http://127.0.0.1:8766")
}
