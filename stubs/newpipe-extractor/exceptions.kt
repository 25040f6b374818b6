// Stand-in for the NewPipe Extractor library's exceptions (see NewPipe.kt).
package org.schabi.newpipe.extractor.exceptions

/**
 * In the library, ParsingException and ReCaptchaException derive from ExtractionException, which
 * this stub does not have.
 */
open class ParsingException(message: String, cause: Throwable? = null) : Exception(message, cause)

open class ContentNotAvailableException(message: String) : ParsingException(message)

class AgeRestrictedContentException(message: String) : ContentNotAvailableException(message)

class ReCaptchaException(message: String, val url: String) : Exception(message)
