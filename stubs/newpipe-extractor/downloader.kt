// Stand-in for the NewPipe Extractor library's downloader API (see NewPipe.kt): the app hands in its own Downloader.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

/**
 * Holds only a URL, while the library's Request also carries method, headers and body.
 */
class Request(private val url: String) {
    fun url(): String = url
}

class Response(val responseCode: Int, val responseBody: String)
