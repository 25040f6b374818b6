/*
 * Holds the plain value types that MainActivity, its screens and the tests share. AppStrings
 * carries every visible text for one AppLanguage, and AppLanguage's isRtl sets the layout
 * direction. AudioQuality is the Settings default that the tests read back as defaultQuality after
 * a restart. HistoryItem is what the "history" entry of the "settings" preferences stores, as a
 * JSON array of url and title objects, and historyState holds the list newest first.
 * TranscriptLine is what parseTranscript yields: a start of "1.5" seconds becomes startMs 1500.
 */
package com.example.youtubeinbackground

/**
 * Every text that the screens show, in one language; appStrings builds it for the chosen [AppLanguage].
 */
data class AppStrings(
    val appTitle: String,
    val appSubtitle: String,
    val activationTitle: String,
    val activationSubtitle: String,
    val phoneLabel: String,
    val activationCodeLabel: String,
    val activateNow: String,
    val activating: String,
    val statusChecking: String,
    val trialBannerPrefix: String,
    val trialBannerHoursSuffix: String,
    val trialExpiredMessage: String,
    val trialBannerAction: String,
    val contactUsForCode: String,
    val contactWhatsAppGreeting: String,
    val contactWhatsAppPhoneLabel: String,
    val notProvided: String,
    val youtubeLinkLabel: String,
    val youtubeLinkPlaceholder: String,
    val pasteAction: String,
    val languageLabel: String,
    val arabicLabel: String,
    val englishLabel: String,
    val qualityLabel: String,
    val lowQuality: String,
    val mediumQuality: String,
    val highQuality: String,
    val qualityHintLow: String,
    val qualityHintMedium: String,
    val qualityHintHigh: String,
    val readyToPlay: String,
    val extractingAudioStream: String,
    val bufferingLabel: String,
    val playingLabel: String,
    val controlsTitle: String,
    val back30: String,
    val forward30: String,
    val playLabel: String,
    val pauseLabel: String,
    val resumeLabel: String,
    val stopAndSaveLabel: String,
    val closeLabel: String,
    val volumeLabel: String,
    val lastFailedTitle: String,
    val lastFailedBody: String,
    val copyDetailsAction: String,
    val historyTitle: String,
    val noHistoryText: String,
    val settingsTitle: String,
    val openSettingsLabel: String,
    val clearHistoryAction: String,
    val clearedHistoryText: String,
    val defaultQualityLabel: String,
    val copyrightText: String,
    val waitOrEnterUrl: String,
    val invalidLink: String,
    val noStreamsAvailable: String,
    val clipboardEmpty: String,
    val positionSaved: String,
    val youtubeRecaptchaText: String,
    val youtubeAgeRestrictedText: String,
    val youtubeUnavailableText: String,
    val youtubeParseErrorText: String,
    val genericExtractionErrorPrefix: String,
    val playbackSpeedLabel: String,
    val transcriptLabel: String,
    val loadingTranscript: String,
    val noTranscriptAvailable: String,
    val copyFullTranscript: String,
    val copiedToClipboard: String,
)

/** The app's languages; Arabic is laid out right to left. */
enum class AppLanguage(val isRtl: Boolean) {
    // When true, the screen is laid out right to left, so after choosing Arabic its own language
    // button sits to the right of the English one, as LicenceTest checks.
    AR(true),
    EN(false),
}

/** The audio stream chosen by Play: the lowest, middle or highest bitrate. */
enum class AudioQuality { LOW, MEDIUM, HIGH }

/** The screens under PlayerScreen's top bar. */
enum class AppScreen { HOME, SETTINGS }

/** One played link in the history, newest first. */
data class HistoryItem(val url: String, val title: String)

/** One timed line of a transcript, in milliseconds. */
data class TranscriptLine(val startMs: Long, val durationMs: Long, val text: String)
