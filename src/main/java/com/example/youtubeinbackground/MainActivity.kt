package com.example.youtubeinbackground

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Xml
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.io.StringReader
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.xmlpull.v1.XmlPullParser

/**
 * Builds one of two full string sets from the language. Only AR selects the Arabic set; every
 * other AppLanguage value falls to the English branch, so screens switch language just by being
 * handed the other AppStrings.
 */
internal fun appStrings(language: AppLanguage): AppStrings {
    return if (language == AppLanguage.AR) {
        // Each field has an Arabic counterpart in the English set below. The trial banner joins
        // prefix, hour count and suffix with no extra spacing, so each language carries its own
        // spaces inside those two pieces.
        AppStrings(
            appTitle = "مشغل يوتيوب الصوتي",
            appSubtitle = "تشغيل الخلفية باستهلاك بيانات أقل",
            activationTitle = "تفعيل التطبيق",
            activationSubtitle = "أدخل رقم الهاتف وكود التفعيل للمتابعة",
            phoneLabel = "رقم الهاتف",
            activationCodeLabel = "كود التفعيل",
            activateNow = "تفعيل الآن",
            activating = "جارٍ التفعيل...",
            statusChecking = "جارٍ التحقق من حالة الترخيص...",
            trialBannerPrefix = "🎁 النسخة التجريبية المجانية · متبقي ",
            trialBannerHoursSuffix = " ساعة",
            trialExpiredMessage = "انتهت فترة التجربة المجانية. يرجى تفعيل التطبيق للمتابعة.",
            trialBannerAction = "فعّل الآن",
            contactUsForCode = "📲 تواصل لطلب كود التفعيل",
            contactWhatsAppGreeting = "السلام عليكم، أرغب بطلب كود تفعيل للتطبيق.\nرقم معرف الجهاز: ",
            contactWhatsAppPhoneLabel = "رقم الهاتف بالرمز الدولي: ",
            notProvided = "غير مُدخل",
            youtubeLinkLabel = "رابط يوتيوب",
            youtubeLinkPlaceholder = "https://youtu.be/... أو https://youtube.com/watch?v=...",
            pasteAction = "لصق",
            languageLabel = "اللغة المفضلة",
            arabicLabel = "العربية",
            englishLabel = "English",
            qualityLabel = "جودة الصوت",
            lowQuality = "منخفضة",
            mediumQuality = "متوسطة",
            highQuality = "عالية",
            qualityHintLow = "أقل استهلاك للبيانات",
            qualityHintMedium = "توازن بين الجودة والتوفير",
            qualityHintHigh = "أفضل جودة صوت متاحة",
            readyToPlay = "جاهز للتشغيل",
            extractingAudioStream = "جاري استخراج رابط الصوت...",
            bufferingLabel = "جاري التحميل...",
            playingLabel = "قيد التشغيل",
            controlsTitle = "التحكم",
            back30 = "-30ث",
            forward30 = "+30ث",
            playLabel = "تشغيل",
            pauseLabel = "إيقاف مؤقت",
            resumeLabel = "استئناف",
            stopAndSaveLabel = "حفظ الموضع وإيقاف",
            closeLabel = "إغلاق",
            volumeLabel = "مستوى الصوت",
            lastFailedTitle = "حدث خطأ في آخر محاولة تشغيل",
            lastFailedBody = "يمكنك نسخ التفاصيل وإرسالها للتشخيص بسرعة.",
            copyDetailsAction = "نسخ التفاصيل",
            historyTitle = "سجل التشغيل",
            noHistoryText = "لا يوجد سجل تشغيل بعد.",
            settingsTitle = "الإعدادات",
            openSettingsLabel = "فتح الإعدادات",
            clearHistoryAction = "مسح سجل التشغيل",
            clearedHistoryText = "تم مسح سجل التشغيل",
            defaultQualityLabel = "الجودة الافتراضية للتشغيل",
            copyrightText = "///SAMPLEAPPS©2026",
            waitOrEnterUrl = "انتظر ربط المشغل أو أدخل رابطاً",
            invalidLink = "يرجى إدخال رابط يوتيوب صحيح",
            noStreamsAvailable = "لا توجد مسارات صوتية متاحة",
            clipboardEmpty = "الحافظة فارغة",
            positionSaved = "تم حفظ موضع الاستماع",
            youtubeRecaptchaText = "يوتيوب طلب تحقق (reCAPTCHA). جرّب رابطاً آخر أو انتظر قليلاً.",
            youtubeAgeRestrictedText = "الفيديو مقيّد بالعمر ولا يمكن تشغيله حالياً.",
            youtubeUnavailableText = "الفيديو غير متاح أو محذوف أو خاص.",
            youtubeParseErrorText = "تعذّر تحليل الرابط حالياً. غالباً يحتاج تحديث extractor.",
            genericExtractionErrorPrefix = "حدث خطأ أثناء استخراج الرابط. التفاصيل: ",
            playbackSpeedLabel = "سرعة التشغيل",
            transcriptLabel = "النص المكتوب",
            loadingTranscript = "جاري تحميل النص...",
            noTranscriptAvailable = "لا توجد ترجمة متوفرة لهذه اللغة",
            copyFullTranscript = "نسخ النص كاملاً",
            copiedToClipboard = "تم نسخ النص إلى الحافظة"
        )
    } else {
        // Same fields as the Arabic set. The banner reads as prefix + number + suffix, e.g. "🎁
        // Free trial · " + 5 + " hours remaining" shows "🎁 Free trial · 5 hours remaining".
        AppStrings(
            appTitle = "YouTube Audio Player",
            appSubtitle = "Background playback with lower data usage",
            activationTitle = "App Activation",
            activationSubtitle = "Enter your phone and activation code to continue",
            phoneLabel = "Phone number",
            activationCodeLabel = "Activation code",
            activateNow = "Activate now",
            activating = "Activating...",
            statusChecking = "Checking license status...",
            trialBannerPrefix = "🎁 Free trial · ",
            trialBannerHoursSuffix = " hours remaining",
            trialExpiredMessage = "Your free trial has ended. Please activate the app to continue.",
            trialBannerAction = "Activate",
            contactUsForCode = "📲 Contact us for an activation code",
            contactWhatsAppGreeting = "Hello, I would like to request an activation code.\nDevice ID: ",
            contactWhatsAppPhoneLabel = "Phone with country code: ",
            notProvided = "Not provided",
            youtubeLinkLabel = "YouTube link",
            youtubeLinkPlaceholder = "https://youtu.be/... or https://youtube.com/watch?v=...",
            pasteAction = "Paste",
            languageLabel = "Preferred Language",
            arabicLabel = "العربية",
            englishLabel = "English",
            qualityLabel = "Audio quality",
            lowQuality = "Low",
            mediumQuality = "Medium",
            highQuality = "High",
            qualityHintLow = "Lowest data usage",
            qualityHintMedium = "Balanced quality and savings",
            qualityHintHigh = "Best available audio quality",
            readyToPlay = "Ready to play",
            extractingAudioStream = "Extracting audio stream...",
            bufferingLabel = "Buffering...",
            playingLabel = "Playing",
            controlsTitle = "Controls",
            back30 = "-30s",
            forward30 = "+30s",
            playLabel = "Play",
            pauseLabel = "Pause",
            resumeLabel = "Resume",
            stopAndSaveLabel = "Save & stop",
            closeLabel = "Close",
            volumeLabel = "Volume",
            lastFailedTitle = "The last playback attempt failed",
            lastFailedBody = "You can copy the details for quick diagnosis.",
            copyDetailsAction = "Copy details",
            historyTitle = "Playback history",
            noHistoryText = "No playback history yet.",
            settingsTitle = "Settings",
            openSettingsLabel = "Open settings",
            clearHistoryAction = "Clear playback history",
            clearedHistoryText = "Playback history cleared",
            defaultQualityLabel = "Default playback quality",
            copyrightText = "///SAMPLEAPPS©2026",
            waitOrEnterUrl = "Wait for the player to connect or enter a link",
            invalidLink = "Please enter a valid YouTube link",
            noStreamsAvailable = "No audio streams are available",
            clipboardEmpty = "Clipboard is empty",
            positionSaved = "Listening position saved",
            youtubeRecaptchaText = "YouTube requested a reCAPTCHA check. Try another link or wait a bit.",
            youtubeAgeRestrictedText = "This video is age restricted and cannot be played right now.",
            youtubeUnavailableText = "This video is unavailable, deleted, or private.",
            youtubeParseErrorText = "The link could not be parsed right now. The extractor may need an update.",
            genericExtractionErrorPrefix = "Failed to extract the link. Details: ",
            playbackSpeedLabel = "Playback Speed",
            transcriptLabel = "Transcript",
            loadingTranscript = "Loading transcript...",
            noTranscriptAvailable = "No transcript available for this language",
            copyFullTranscript = "Copy full transcript",
            copiedToClipboard = "Transcript copied to clipboard"
        )
    }
}

/**
 * Formats milliseconds as zero-padded minutes and seconds and drops the remainder below a second,
 * so 59_999 ms shows 00:59. Locale.US keeps Western digits even after applyAppLocale has made
 * Arabic the default locale.
 */
internal fun formatMs(ms: Long): String {
    // Negative input is clamped to 0 first. Media3 reports an unknown duration as a negative
    // constant, so the duration label reads 00:00 until the real length is known.
    val totalSeconds = (ms.coerceAtLeast(0L) / 1000).toInt()
    // Minutes are not wrapped into hours: 3_725_000 ms gives 3725 s, so 62 minutes and 5 seconds,
    // shown as "62:05".
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

/**
 * Maps each quality to its label in the given language. The when is an expression over the enum,
 * so it must name every AudioQuality value to compile.
 */
private fun qualityLabel(quality: AudioQuality, strings: AppStrings): String {
    return when (quality) {
        AudioQuality.LOW -> strings.lowQuality
        AudioQuality.MEDIUM -> strings.mediumQuality
        AudioQuality.HIGH -> strings.highQuality
    }
}

/**
 * Shows the remaining trial hours as plain text beside an activate button; the caller decides when
 * the banner appears and what the button does.
 */
@Composable
internal fun TrialBanner(
    hoursRemaining: Long,
    strings: AppStrings,
    onActivateClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer
        )
    ) {
        // SpaceBetween puts the text at the start edge and the button at the end edge, and these
        // edges swap sides under a right-to-left layout direction.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the text all width the button leaves free, so a long message wraps
            // instead of pushing the button out of the row.
            Text(
                text = strings.trialBannerPrefix + hoursRemaining + strings.trialBannerHoursSuffix,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = onActivateClick) {
                Text(strings.trialBannerAction)
            }
        }
    }
}

private fun normalizeYoutubeUrlInput(rawUrl: String): String? {
    val trimmed = rawUrl.trim()
    // runCatching turns any exception from parsing into null, and null means the input is
    // rejected.
    val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    // This is a substring test, so subdomains such as m.youtube.com and music.youtube.com pass
    // too.
    if (!(host.contains("youtube.com") || host.contains("youtu.be"))) return null

    val videoId = when (host) {
        "youtu.be" -> uri.lastPathSegment
        else -> uri.getQueryParameter("v")
    }

    return if (videoId != null) {
        "https://www.youtube.com/watch?v=$videoId"
    } else {
        // When no id is found, for example a youtube.com path with no "v" parameter, the trimmed
        // input is returned as is and still counts as a valid link.
        rawUrl.trim()
    }
}

/**
 * Activation form: collects phone and code and hands both, trimmed, to onActivateClick. Showing
 * results and switching screens is left to the caller.
 */
@Composable
internal fun ActivationScreen(
    strings: AppStrings,
    language: AppLanguage,
    isSubmitting: Boolean,
    message: String,
    deviceId: String,
    onLanguageChange: (AppLanguage) -> Unit,
    onActivateClick: (phone: String, activationCode: String) -> Unit
) {
    // rememberSaveable keeps both typed values through rotation and activity recreation, so a
    // half-filled form is not lost.
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }

    // Arabic (isRtl) flips the whole form to right-to-left, so fields and buttons mirror.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Card(shape = RoundedCornerShape(24.dp)) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(text = strings.activationTitle, fontWeight = FontWeight.SemiBold)
                        Text(
                            text = strings.activationSubtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(strings.phoneLabel) },
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )

                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(strings.activationCodeLabel) },
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )

                        // Both values are trimmed at submit, so "  123 " is sent as "123". The
                        // button stays disabled while either trimmed field is empty or a request
                        // is in flight, which stops duplicate submissions.
                        Button(
                            onClick = { onActivateClick(phone.trim(), code.trim()) },
                            enabled = phone.trim().isNotEmpty() && code.trim().isNotEmpty() && !isSubmitting,
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            // While isSubmitting is true the label changes to the in-progress
                            // text; the same flag also disables the button.
                            Text(if (isSubmitting) strings.activating else strings.activateNow)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Main player UI with a home screen and a settings screen. It reaches playback only through the
 * MediaController from controllerFuture, and extraction, history edits and settings changes go
 * back to the caller through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    controllerFuture: ListenableFuture<MediaController>?,
    history: List<HistoryItem>,
    isExtracting: Boolean,
    lastExtractionError: String,
    language: AppLanguage,
    defaultQuality: AudioQuality,
    transcriptInfo: String?,
    transcriptLines: List<TranscriptLine>?,
    onLanguageChange: (AppLanguage) -> Unit,
    onDefaultQualityChange: (AudioQuality) -> Unit,
    onClearHistory: () -> Unit,
    onDeleteHistoryItem: (HistoryItem) -> Unit,
    onPlayClick: (String, MediaController, AudioQuality) -> Unit
) {

    // Context, strings and shapes are recomputed on each recomposition. Only strings depends on
    // changing input, the language.
    val context = LocalContext.current
    val strings = appStrings(language)
    // The clipboard feeds the Paste button; only the first item of the primary clip is ever read.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val cardShape = RoundedCornerShape(24.dp)
    val innerShape = RoundedCornerShape(16.dp)
    
    // "player_prefs" is the same file MainActivity.extractAndPlay reads start positions from.
    // Positions are stored under the link itself and progress fractions under the link plus
    // "_progress".
    val sharedPref = remember(context) { context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE) }

    var url by remember { mutableStateOf("") }
    // This and the other states kept as objects, not delegates only, are passed whole to
    // PlayerControlsContent, so that code gets the state holders themselves rather than a snapshot
    // of their values.
    val mediaControllerState = remember { mutableStateOf<MediaController?>(null) }
    var mediaController by mediaControllerState
    var currentTitle by remember { mutableStateOf<String?>(null) }
    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    var isBuffering by remember { mutableStateOf(false) }
    val currentPosState = remember { mutableLongStateOf(0L) }
    var currentPos by currentPosState
    val durationState = remember { mutableLongStateOf(0L) }
    var duration by durationState
    val playbackSpeedState = remember { mutableStateOf(1f) }
    var playbackSpeed by playbackSpeedState
    var showTranscript by remember { mutableStateOf(false) }
    // Only the screen choice uses rememberSaveable, so it survives rotation. The URL field and the
    // mirrored player state are rebuilt from scratch, and the player state is refilled at connect,
    // by the listener and by the polling loop.
    var currentScreen by rememberSaveable { mutableStateOf(AppScreen.HOME) }
    // Maps a link to a progress fraction in 0..1 for its history row. Links with no stored value
    // get 0, which hides the row's progress bar.
    val historyProgress = remember { androidx.compose.runtime.mutableStateMapOf<String, Float>() }

    // Listen for the controller's arrival
    LaunchedEffect(controllerFuture) {
        // The callback runs once the future completes; with directExecutor it runs on whichever
        // thread completes the future. A null future means no controller ever arrives and the
        // controls keep showing their waiting state.
        controllerFuture?.addListener({
            // The controller's current state is read once here, and the local listener below then
            // mirrors player events into Compose state. Position and duration are not event-driven
            // and are polled separately.
            mediaController = controllerFuture.get()
            mediaController?.let {
                isPlaying = it.isPlaying
                currentTitle = it.mediaMetadata.title?.toString()
                playbackSpeed = it.playbackParameters.speed
            }
            
            // Once we have the controller, attach the Playback State listener
            mediaController?.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(playing: Boolean) {
                    isPlaying = playing
                }
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Buffering is true only in STATE_BUFFERING. Ready, idle and ended all clear
                    // it.
                    isBuffering = playbackState == Player.STATE_BUFFERING
                }
                override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                    currentTitle = mediaMetadata.title?.toString()
                }
                override fun onPlaybackParametersChanged(playbackParameters: androidx.media3.common.PlaybackParameters) {
                    playbackSpeed = playbackParameters.speed
                }
            })
        }, MoreExecutors.directExecutor())
    }

    // Update progress bar periodically
    LaunchedEffect(mediaController) {
        // The effect is keyed on the controller, so a new controller restarts this loop. The loop
        // ends only when the effect is cancelled, e.g. when the composable leaves the screen.
        while (true) {
            mediaController?.let {
                currentPos = it.currentPosition
                duration = it.duration
            }
            // Position labels and the transcript highlight can trail the player by up to half a
            // second.
            kotlinx.coroutines.delay(500) // Sync UI every 500ms
        }
    }

    // Update history progress
    LaunchedEffect(history) {
        // Reruns whenever the history list changes and reads each link's "<link>_progress" float,
        // defaulting to 0.
        history.forEach { 
            historyProgress[it.url] = sharedPref.getFloat("${it.url}_progress", 0f)
        }
    }

    // Arabic switches the whole scaffold, top bar included, to right-to-left.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(strings.appTitle) },
                    subtitle = {
                        Text(
                            text = if (currentScreen == AppScreen.HOME) strings.appSubtitle else strings.settingsTitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    },
                    titleHorizontalAlignment = Alignment.CenterHorizontally,
                    navigationIcon = {
                        if (currentScreen != AppScreen.HOME) {
                            // Back only appears off the home screen and just sets the screen state
                            // back to HOME.
                            IconButton(onClick = { currentScreen = AppScreen.HOME }) {
                                dev.jeziellago.compose.markdowntext.MarkdownText(
                                    markdown = "⬅️", // Using emoji for back arrow
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                        }
                    }
                )
            }
        ) { innerPadding ->
            when (currentScreen) {
                // Settings only reports choices through the callbacks; the actual language,
                // quality and history changes happen in the caller.
                AppScreen.SETTINGS -> {
                    SettingsScreen(
                        strings = strings,
                        language = language,
                        defaultQuality = defaultQuality,
                        cardShape = cardShape,
                        innerShape = innerShape,
                        onLanguageChange = onLanguageChange,
                        onDefaultQualityChange = onDefaultQualityChange,
                        onClearHistory = onClearHistory,
                        modifier = Modifier.padding(innerPadding)
                    )
                }
                // Home lists, in order: link input, player controls and transcript, a settings
                // entry, then the history.
                AppScreen.HOME -> {
                    LazyColumn(
                        modifier = Modifier.padding(innerPadding),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {

                item {
                    Card(shape = cardShape) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            OutlinedTextField(
                                value = url,
                                onValueChange = { url = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(strings.youtubeLinkLabel) },
                                placeholder = { Text(strings.youtubeLinkPlaceholder) },
                                singleLine = true,
                                shape = innerShape
                            )

                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Replaces the field with the first clip item's text when it is
                                // not blank; otherwise the field is left alone and a toast reports
                                // an empty clipboard.
                                OutlinedButton(
                                    onClick = {
                                        val pastedText = clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
                                        if (pastedText.isNotBlank()) url = pastedText else Toast.makeText(context, strings.clipboardEmpty, Toast.LENGTH_SHORT).show()
                                    },
                                    modifier = Modifier.weight(1f), shape = innerShape
                                ) { Text(strings.pasteAction) }

                                // Play needs a connected controller and a link that normalizes.
                                // The button is disabled while isExtracting is true, so a second
                                // extraction cannot start until the first finishes.
                                Button(
                                    onClick = {
                                        val controller = mediaController
                                        
                                        if (controller != null) {
                                            // null here means the input is not a YouTube link at
                                            // all; inputs that pass but carry no id still go ahead
                                            // unchanged.
                                            val normalizedUrl = normalizeYoutubeUrlInput(url)
                                            if (normalizedUrl == null) {
                                                Toast.makeText(context, strings.invalidLink, Toast.LENGTH_SHORT).show()
                                            } else {
                                                onPlayClick(normalizedUrl, controller, defaultQuality)
                                                // The field is set after the handoff so it shows the
                                                // canonical link that playback and history will use.
                                                url = normalizedUrl
                                            }
                                        } else {
                                            // Without a controller nothing is extracted, even when
                                            // the link is valid.
                                            Toast.makeText(context, strings.waitOrEnterUrl, Toast.LENGTH_SHORT).show()
                                        }
                                    },
                                    modifier = Modifier.weight(1f), shape = innerShape, enabled = !isExtracting
                                ) { Text(if (isExtracting) strings.extractingAudioStream else strings.playLabel) }
                            }
                        }
                    }
                }

                item {
                    Card(shape = cardShape) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(text = strings.controlsTitle, fontWeight = FontWeight.SemiBold)

                            // Before a controller exists the label shows the waiting text; after
                            // that it follows the mirrored isPlaying flag, and every paused case
                            // reads as Play.
                            val playPauseLabel = when {
                                mediaController == null -> strings.waitOrEnterUrl
                                !isPlaying && mediaController?.isPlaying == false && mediaController?.playbackState == Player.STATE_READY -> {
                                    // If we are paused, it could be fresh start, manual pause, or system pause
                                    strings.playLabel
                                }
                                !isPlaying -> strings.playLabel
                                else -> strings.pauseLabel
                            }
                            
                            // The icon uses the same mirrored flag as the label, so both change
                            // together on each playing-state callback.
                            val playPauseIcon = when {
                                mediaController == null -> "⏳"
                                isPlaying -> "⏸"
                                else -> "▶"
                            }

                            // Progress bar with interactive seeking
                            val displayPos = if (duration > 0) currentPos.coerceIn(0, duration).toFloat() / duration else 0f
                            // The thumb fraction is the position over the duration, with the
                            // position clamped into [0, duration]. While dragging, the thumb
                            // follows the finger, and the seek happens once on release. While the
                            // duration is unknown (≤ 0), the thumb stays at 0 and dragging does not
                            // seek. Releasing at 0.25 of a 200_000 ms item seeks to 50_000 ms.
                            var dragPos by remember { mutableStateOf<Float?>(null) }
                            // On release currentPos is set to the target before seeking, so the
                            // time label jumps at once instead of waiting up to 500 ms for the
                            // next poll.
                            Slider(
                                value = dragPos ?: displayPos,
                                onValueChange = { newValue ->
                                    if (duration > 0) dragPos = newValue
                                },
                                onValueChangeFinished = {
                                    dragPos?.let { currentPos = (it * duration).toLong(); mediaController?.seekTo(currentPos) }
                                    dragPos = null
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                            
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // Both values come from the polling loop. An unknown duration
                                // shows 00:00 because formatMs clamps negative values.
                                Text(formatMs(currentPos), style = MaterialTheme.typography.labelSmall)
                                Text(formatMs(duration), style = MaterialTheme.typography.labelSmall)
                            }

                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // The step is the player's own seek-back and seek-forward
                                // increment; the button text does not set it.
                                OutlinedButton(onClick = { mediaController?.seekBack() }, shape = RoundedCornerShape(14.dp)) { Text(strings.back30) }
                                // The toggle reads the controller's live isPlaying rather than the
                                // mirrored state, so a tap in the window before the listener fires
                                // still does the right thing.
                                Button(
                                    onClick = { if (mediaController?.isPlaying == true) mediaController?.pause() else mediaController?.play() },
                                    shape = RoundedCornerShape(14.dp)
                                ) { 
                                    dev.jeziellago.compose.markdowntext.MarkdownText(markdown = playPauseIcon, style = MaterialTheme.typography.titleMedium)
                                    Spacer(modifier = Modifier.size(8.dp))
                                    Text(playPauseLabel)
                                }
                                OutlinedButton(onClick = { mediaController?.seekForward() }, shape = RoundedCornerShape(14.dp)) { Text(strings.forward30) }
                            }
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                                OutlinedButton(
                                    onClick = {
                                        mediaController?.let { 
                                            // Stores the current position under the media id.
                                            // extractAndPlay sets that id to the link and reads
                                            // getLong(link) as the start position, so this write
                                            // is what resumes the link next time. With no current
                                            // item nothing is saved, but playback still pauses.
                                            it.currentMediaItem?.mediaId?.let { id -> sharedPref.edit().putLong(id, it.currentPosition).apply() }
                                            it.pause() 
                                        }
                                    },
                                    shape = RoundedCornerShape(14.dp)
                                ) { Text(strings.stopAndSaveLabel) }
                            }
                            // Gets the same state holder objects this screen uses rather than
                            // their current values.
                            PlayerControlsContent(
                                durationState, currentPosState, mediaControllerState, sharedPref, context, strings,
                                isPlayingState, playbackSpeedState,
                            ).run { Content() }
                            
                            // Transcript Section
                            TextButton(
                                onClick = { showTranscript = !showTranscript },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The hide label is a fixed English literal, while the show label
                                // comes from strings.
                                Text(if (showTranscript) "Hide Transcript" else strings.transcriptLabel)
                            }
                            
                            if (showTranscript) {
                                // This compares against the same literal that
                                // MainActivity.extractAndPlay writes to transcriptLang while a
                                // transcript is loading.
                                if (transcriptInfo == "Loading...") {
                                    Text(strings.loadingTranscript, style = MaterialTheme.typography.bodySmall)
                                } else if (transcriptLines.isNullOrEmpty()) {
                                    Text(strings.noTranscriptAvailable, style = MaterialTheme.typography.bodySmall)
                                } else {
                                    val scrollState = androidx.compose.foundation.lazy.rememberLazyListState()
                                    // The active line is the first whose half-open range [start,
                                    // start + duration) holds the position. With lines at 0–2000
                                    // ms and 2000–5000 ms, position 2000 gives index 1; a gap
                                    // between lines gives -1.
                                    val activeLineIndex = transcriptLines.indexOfFirst { it.startMs <= currentPos && (it.startMs + it.durationMs) > currentPos }
                                    
                                    // Keyed on the index, so the list scrolls only when the active
                                    // line changes, not on every 500 ms poll. -1 leaves the scroll
                                    // where it is.
                                    LaunchedEffect(activeLineIndex) {
                                        if (activeLineIndex != -1) {
                                            scrollState.animateScrollToItem(activeLineIndex)
                                        }
                                    }

                                    Surface(
                                        modifier = Modifier.fillMaxWidth().height(220.dp),
                                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                                        shape = RoundedCornerShape(16.dp)
                                    ) {
                                        LazyColumn(
                                            state = scrollState,
                                            modifier = Modifier.padding(8.dp),
                                            verticalArrangement = Arrangement.spacedBy(4.dp)
                                        ) {
                                            itemsIndexed(transcriptLines) { index, line ->
                                                val isCurrent = index == activeLineIndex
                                                // Tapping a line seeks to that line's start, and the
                                                // next poll then moves the highlight there.
                                                Row(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .clickable { mediaController?.seekTo(line.startMs) }
                                                        .padding(vertical = 2.dp),
                                                    verticalAlignment = Alignment.Top
                                                ) {
                                                    // The current line gets the primary colour and a
                                                    // heavier weight in both its timestamp and its text.
                                                    Text(
                                                        text = "[${formatMs(line.startMs)}]",
                                                        style = MaterialTheme.typography.labelSmall.copy(
                                                            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                                            fontWeight = if (isCurrent) FontWeight.ExtraBold else FontWeight.Bold
                                                        ),
                                                        modifier = Modifier.padding(end = 8.dp)
                                                    )
                                                    Text(
                                                        text = line.text,
                                                        style = MaterialTheme.typography.bodyMedium.copy(
                                                            color = if (isCurrent) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                                                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (!transcriptInfo.isNullOrEmpty() && !isPlaying && currentTitle != null) {
                                // Reached only while the transcript is hidden: the raw
                                // transcriptInfo text shows when it is non-empty, playback is
                                // paused and a title is known.
                                Text(
                                    text = transcriptInfo,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }

                item {
                    // The whole card is clickable and switches to the settings screen; the state
                    // is rememberSaveable, so the choice survives rotation.
                    Card(
                        onClick = { currentScreen = AppScreen.SETTINGS },
                        shape = cardShape,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            dev.jeziellago.compose.markdowntext.MarkdownText(
                                markdown = "⚙️",
                                style = MaterialTheme.typography.titleLarge
                            )
                            Spacer(modifier = Modifier.size(16.dp))
                            Column {
                                Text(strings.openSettingsLabel, fontWeight = FontWeight.SemiBold)
                                // This subtitle is chosen inline rather than taken from
                                // AppStrings; only AR gets the Arabic text.
                                Text(
                                    text = if (language == AppLanguage.AR) "تخصيص اللغة والجودة والسجل" 
                                           else "Customize language, quality and history",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }

                item {
                    Text(text = strings.historyTitle, fontWeight = FontWeight.SemiBold)
                }

                // An empty history shows a single placeholder line instead of rows.
                if (history.isEmpty()) {
                    item {
                        Text(
                            text = strings.noHistoryText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    // A tap on a row only fills the link field; playing still needs the Play
                    // button. Progress is looked up by link and defaults to 0.
                    items(history) { historyItem ->
                        HistoryRow(
                            item = historyItem,
                            progress = historyProgress[historyItem.url] ?: 0f,
                            onDelete = { onDeleteHistoryItem(historyItem) },
                            onClick = { url = historyItem.url }
                        )
                    }
                }

                    }
                }
            }
        }
    }
}

/**
 * Language and default quality pickers plus a clear-history button; every choice is reported
 * through the callbacks and this screen keeps no state of its own.
 */
@Composable
private fun SettingsScreen(
    strings: AppStrings,
    language: AppLanguage,
    defaultQuality: AudioQuality,
    cardShape: RoundedCornerShape,
    innerShape: RoundedCornerShape,
    onLanguageChange: (AppLanguage) -> Unit,
    onDefaultQualityChange: (AudioQuality) -> Unit,
    onClearHistory: () -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Card(shape = cardShape) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(text = strings.languageLabel, fontWeight = FontWeight.SemiBold)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // LanguageButton draws the current choice filled and the others outlined;
                        // weight(1f) splits the row evenly.
                        LanguageButton(strings.arabicLabel, language == AppLanguage.AR, modifier = Modifier.weight(1f), shape = innerShape) {
                            onLanguageChange(AppLanguage.AR)
                        }
                        LanguageButton(strings.englishLabel, language == AppLanguage.EN, modifier = Modifier.weight(1f), shape = innerShape) {
                            onLanguageChange(AppLanguage.EN)
                        }
                    }
                }
            }
        }

        item {
            Card(shape = cardShape) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(text = strings.defaultQualityLabel, fontWeight = FontWeight.SemiBold)
                    // The fixed order puts Low, Medium and High left to right, or right to left
                    // under Arabic.
                    val qualities = listOf(AudioQuality.LOW, AudioQuality.MEDIUM, AudioQuality.HIGH)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        qualities.forEach { quality ->
                            LanguageButton(qualityLabel(quality, strings), defaultQuality == quality, modifier = Modifier.weight(1f), shape = innerShape) {
                                onDefaultQualityChange(quality)
                            }
                        }
                    }
                }
            }
        }

        item {
            // Clearing has no confirmation step; onClearHistory runs at the first tap.
            Button(onClick = onClearHistory, modifier = Modifier.fillMaxWidth(), shape = innerShape) { Text(strings.clearHistoryAction) }
        }
    }
}

/**
 * A selectable option: filled Button when selected, OutlinedButton otherwise. The text is held to
 * one line so option widths stay even.
 */
@Composable
internal fun LanguageButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape,
    onClick: () -> Unit
) {
    if (selected) {
        Button(onClick = onClick, modifier = modifier, shape = shape) { Text(text, maxLines = 1) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier, shape = shape) { Text(text, maxLines = 1) }
    }
}

/**
 * One history entry: icon, one-line title, an optional progress bar and a delete button. A tap
 * anywhere except the delete button runs onClick.
 */
@Composable
fun HistoryRow(
    item: HistoryItem,
    progress: Float,
    onDelete: () -> Unit,
    onClick: () -> Unit
) {
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Surface(
                modifier = Modifier.size(44.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    dev.jeziellago.compose.markdowntext.MarkdownText(
                        markdown = "🚗",
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            // weight(1f) lets the title column take the width between icon and delete button, and
            // long titles end in an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The bar appears only for a fraction above 0, so links never played to a stored
                // point show no bar.
                if (progress > 0f) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .padding(top = 6.dp)
                    )
                }
            }

            // Delete has its own click target inside the clickable card, so tapping it runs
            // onDelete rather than onClick.
            IconButton(onClick = onDelete) {
                dev.jeziellago.compose.markdowntext.MarkdownText(
                    markdown = "🗑️",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** Hours that a fresh install may play before it must be activated. */
private const val TRIAL_HOURS = 72L
/**
 * Milliseconds in one hour; used both to turn the trial length into milliseconds and to round the
 * time left up to whole hours.
 */
private const val HOUR_MS = 3_600_000L

/** The account type in which the trial's start is kept; TrialAuthenticatorService is its authenticator. */
internal const val TRIAL_ACCOUNT_TYPE = "com.example.youtubeinbackground.trial"

/**
 * Reads timed-text XML, `<text start="1.5" dur="2.0">Hello &amp; welcome</text>`, into lines in document order.
 * Text that can't be read gives no lines.
 */
internal fun parseTranscript(rawText: String): List<TranscriptLine> = try {
    // Android's pull parser reads the string from the start. An input with no text elements gives
    // an empty list without throwing.
    val parser = Xml.newPullParser().apply { setInput(StringReader(rawText)) }
    val lines = mutableListOf<TranscriptLine>()
    // Walks every parse event until the end of the document, keeping text elements at any depth.
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "text") {
            // Seconds become rounded milliseconds: start="1.5" gives 1500 and dur="2.0" gives
            // 2000. A missing or non-numeric start or dur throws, and the catch then drops all
            // lines, including those already read.
            val startMs = (parser.getAttributeValue(null, "start").toDouble() * 1000).roundToLong()
            val durationMs = (parser.getAttributeValue(null, "dur").toDouble() * 1000).roundToLong()
            // nextText returns the element's text with entities decoded, so "Hello &amp; welcome"
            // becomes "Hello & welcome", and leaves the parser on the end tag for the next loop
            // step.
            lines += TranscriptLine(startMs, durationMs, parser.nextText())
        }
    }
    lines
} catch (e: Exception) {
    // Any parse or number error ends in an empty list rather than an exception.
    emptyList()
}

/** NewPipe's downloads go through OkHttp. */
private class OkHttpDownloader : Downloader() {
    /**
     * A single OkHttpClient serves every request from this downloader.
     */
    private val client = OkHttpClient()

    /**
     * Builds a plain GET from the request's URL only and runs it on the calling thread.
     */
    override fun execute(request: Request): Response =
        client.newCall(okhttp3.Request.Builder().url(request.url()).build()).execute().use {
            // use closes the response once the body is read; a null body becomes an empty string.
            Response(it.code, it.body?.string().orEmpty())
        }
}

/**
 * Holds the app's state for MainActivityContent: the licence check (activation or trial), the settings and history
 * kept in the "settings" preferences, and the extraction of a link's audio into the PlaybackService's player.
 */
class MainActivity : ComponentActivity() {
    /**
     * Compose state read by the UI: the licence flags start as checking and not valid, and
     * checkLicense settles them once per onCreate.
     */
    val isLicenseChecking = mutableStateOf(true)
    val isLicenseValid = mutableStateOf(false)
    val isInTrial = mutableStateOf(false)
    val trialHoursRemaining = mutableStateOf(0L)
    val isActivationSubmitting = mutableStateOf(false)
    val activationMessage = mutableStateOf("")
    val appLanguage = mutableStateOf(AppLanguage.EN)
    val defaultQuality = mutableStateOf(AudioQuality.MEDIUM)
    /**
     * Delegated state, so reassigning the whole list in saveHistory recomposes the history shown
     * on screen.
     */
    var historyState by mutableStateOf(emptyList<HistoryItem>())
    val isExtracting = mutableStateOf(false)
    val lastExtractionError = mutableStateOf("")
    val transcriptLang = mutableStateOf<String?>(null)
    val transcriptLinesState = mutableStateOf<List<TranscriptLine>?>(null)
    /**
     * Built in onCreate and released in onDestroy; screens receive it to wait for the connected
     * controller.
     */
    var controllerFuture: ListenableFuture<MediaController>? = null

    /**
     * Lazy because preferences need a Context, which is ready only once the activity is attached.
     */
    private val settings by lazy { getSharedPreferences("settings", MODE_PRIVATE) }

    /** The licence server, a JVM system property; by default this machine. */
    private val licenceServerUrl get() = System.getProperty("licence.server.url", "http://127.0.0.1:8765")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored enum names are read back with valueOf; with nothing stored, the defaults are EN
        // and MEDIUM.
        appLanguage.value = AppLanguage.valueOf(settings.getString("language", null) ?: AppLanguage.EN.name)
        defaultQuality.value = AudioQuality.valueOf(settings.getString("quality", null) ?: AudioQuality.MEDIUM.name)
        // History is stored as a JSON array of {url, title} objects, the same shape saveHistory
        // writes.
        val history = JSONArray(settings.getString("history", "[]"))
        historyState = (0 until history.length()).map {
            history.getJSONObject(it).run { HistoryItem(getString("url"), getString("title")) }
        }
        // The locale is applied before setContent so the first frame already uses the stored
        // language.
        applyAppLocale(appLanguage.value)
        // The extractor downloader is process-wide, so it is set only when no downloader is
        // registered yet; a recreated activity reuses the first one.
        if (NewPipe.getDownloader() == null) NewPipe.init(OkHttpDownloader())
        // Connects to PlaybackService asynchronously; callers attach a listener to this future
        // instead of blocking on it.
        controllerFuture = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java)))
            .buildAsync()
        // The licence check runs in the background while the UI shows the checking state.
        lifecycleScope.launch { checkLicense() }
        setContent { MaterialTheme { MainActivityContent(this) } }
    }

    override fun onDestroy() {
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onDestroy()
    }

    /** A saved activation passes; else the trial runs for TRIAL_HOURS from the first start, then the app must be activated. */
    private suspend fun checkLicense() {
        // The trial start is read or created even when the app is already activated, so the trial
        // account is made on every first start.
        val now = System.currentTimeMillis()
        // Time left is start + 72 h − now. A start of 0, from an account without a stored start,
        // gives a large negative value and so an expired trial.
        val remainingMs = withContext(Dispatchers.IO) { trialStartMillis(now) } + TRIAL_HOURS * HOUR_MS - now
        when {
            // A saved activation wins whatever the trial time, and no trial banner is shown.
            settings.getBoolean("activated", false) -> isLicenseValid.value = true
            remainingMs > 0 -> {
                // Rounds up to whole hours: 1 ms left shows 1 hour, and 3_600_001 ms shows 2.
                trialHoursRemaining.value = (remainingMs + HOUR_MS - 1) / HOUR_MS
                isInTrial.value = true
                isLicenseValid.value = true
            }
            else -> activationMessage.value = appStrings(appLanguage.value).trialExpiredMessage
        }
        // Cleared last so the UI leaves the checking state only after the licence outcome is set.
        isLicenseChecking.value = false
    }

    /** The trial's start is kept in the app's own account, made on the first start; an account without one has expired. */
    private fun trialStartMillis(now: Long): Long {
        // Blocking AccountManager calls, which is why checkLicense runs this on the IO dispatcher.
        val accountManager = AccountManager.get(this)
        accountManager.getAccountsByType(TRIAL_ACCOUNT_TYPE).firstOrNull()?.let {
            // A missing or non-numeric "trial_start" becomes 0, which checkLicense treats as long
            // expired.
            return accountManager.getUserData(it, "trial_start")?.toLongOrNull() ?: 0L
        }
        // The account is named after the app and holds the start time as user data, with no
        // password.
        val account = Account(getString(R.string.app_name), TRIAL_ACCOUNT_TYPE)
        accountManager.addAccountExplicitly(account, null, bundleOf("trial_start" to now.toString()))
        return now
    }

    /** Sends phone, code and device id to the licence server; only an answer of {"activated": true} activates. */
    fun activateApp(phone: String, code: String) {
        // Set on the main thread before the request starts, so the activate button disables at
        // once.
        isActivationSubmitting.value = true
        lifecycleScope.launch {
            // The network call runs on IO, and the pair returned is (accepted, message shown to
            // the user).
            val (accepted, message) = withContext(Dispatchers.IO) {
                runCatching {
                    // The device id is resolved inside the IO block, so a first-time UUID is saved
                    // off the main thread.
                    val form = FormBody.Builder().add("phone", phone).add("code", code).add("device_id", resolveAppDeviceId()).build()
                    OkHttpClient().newCall(okhttp3.Request.Builder().url("$licenceServerUrl/activate").post(form).build())
                        .execute().use {
                            // A body that is not JSON leaves json null, and the raw body becomes
                            // the message. A JSON body without "message" gives an empty message,
                            // because optString returns "" for a missing key.
                            val answer = it.body?.string().orEmpty()
                            val json = runCatching { JSONObject(answer) }.getOrNull()
                            (it.isSuccessful && json?.optBoolean("activated") == true) to (json?.optString("message") ?: answer)
                        }
                }.getOrElse { false to it.toString() }
            }
            // Back on the main dispatcher of lifecycleScope, so these state writes reach Compose
            // safely.
            isActivationSubmitting.value = false
            activationMessage.value = message
            // Only acceptance persists "activated" and leaves trial mode. A failure keeps the
            // current licence state and also shows the message as a toast.
            if (accepted) {
                settings.edit().putBoolean("activated", true).apply()
                isInTrial.value = false
                isLicenseValid.value = true
            } else {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** ANDROID_ID, else a random id kept in the settings. */
    fun resolveAppDeviceId(): String =
        android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            ?: settings.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { settings.edit().putString("device_id", it).apply() }

    /**
     * The key "language" is the one onCreate reads back; the stored value is the enum name, e.g.
     * "AR".
     */
    fun saveLanguage(language: AppLanguage) = settings.edit().putString("language", language.name).apply()

    /**
     * The key "quality" is what onCreate reads back to set the default quality.
     */
    fun saveDefaultQuality(quality: AudioQuality) = settings.edit().putString("quality", quality.name).apply()

    fun applyAppLocale(language: AppLanguage) {
        // The tag is the lowercased enum name, so AR gives "ar" and EN gives "en".
        val locale = Locale.forLanguageTag(language.name.lowercase(Locale.ROOT))
        Locale.setDefault(locale)
        // Both the process default locale and this activity's resources are updated; resources
        // already loaded keep their old text.
        resources.configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(resources.configuration, resources.displayMetrics)
    }

    /**
     * Updates the in-memory state first, so the UI changes at once, then writes the same JSON
     * shape onCreate parses.
     */
    private fun saveHistory(items: List<HistoryItem>) {
        historyState = items
        val json = JSONArray(items.map { JSONObject().put("url", it.url).put("title", it.title) })
        settings.edit().putString("history", json.toString()).apply()
    }

    /**
     * Clears both the on-screen list and the stored copy, then confirms in the current language.
     */
    fun clearHistory() {
        saveHistory(emptyList())
        Toast.makeText(this, appStrings(appLanguage.value).clearedHistoryText, Toast.LENGTH_SHORT).show()
    }

    /**
     * Removes every entry with that link, so duplicates go too; an unknown link leaves the list as
     * it is.
     */
    fun removeHistoryItem(url: String) = saveHistory(historyState.filterNot { it.url == url })

    /**
     * Keeps the message for the last-failure display and shows it as a long toast.
     */
    private fun showExtractionError(message: String) {
        lastExtractionError.value = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Plays the audio stream of [quality] (the lowest, middle or highest bitrate) from the position saved under the
     * link, puts the link at the top of the history, then loads the transcript in the app's language.
     */
    fun extractAndPlay(url: String, controller: MediaController, quality: AudioQuality) {
        // Strings are captured once, so error texts use the language active when playback started.
        val strings = appStrings(appLanguage.value)
        isExtracting.value = true
        lastExtractionError.value = ""
        // Transcript state is cleared before the launch, so the previous link's transcript
        // disappears at once.
        transcriptLang.value = null
        transcriptLinesState.value = null
        lifecycleScope.launch {
            val info = try {
                val info = fetchStreamInfo(url)
                // Streams are sorted by ascending average bitrate, so index 0 is the lowest.
                val streams = info.audioStreams.sortedBy { it.averageBitrate }
                if (streams.isEmpty()) {
                    showExtractionError(strings.noStreamsAvailable)
                    // Leaving here still runs the finally block, so the extracting flag is always
                    // cleared.
                    return@launch
                }
                val stream = when (quality) {
                    AudioQuality.LOW -> streams.first()
                    // Medium takes the upper middle for an even count: 4 streams give index 2, a
                    // single stream gives index 0.
                    AudioQuality.MEDIUM -> streams[streams.size / 2]
                    AudioQuality.HIGH -> streams.last()
                }
                val item = MediaItem.Builder().setMediaId(url).setUri(stream.content)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(info.name).build()).build()
                // The start position is the one saved under the link by the save-and-stop button,
                // or 0 when none was saved.
                controller.setMediaItem(item, getSharedPreferences("player_prefs", MODE_PRIVATE).getLong(url, 0L))
                controller.prepare()
                controller.play()
                // The link moves to the front with its current title and any older entry is
                // dropped: [B, A, C] playing A becomes [A, B, C].
                saveHistory(listOf(HistoryItem(url, info.name)) + historyState.filterNot { it.url == url })
                info
            } catch (e: Exception) {
                // The first matching branch wins. NewPipe's age-restricted and unavailable
                // exceptions are kinds of ParsingException, so their branches must stay above it.
                showExtractionError(
                    when (e) {
                        is AgeRestrictedContentException -> strings.youtubeAgeRestrictedText
                        is ContentNotAvailableException -> strings.youtubeUnavailableText
                        is ReCaptchaException -> strings.youtubeRecaptchaText
                        is ParsingException -> strings.youtubeParseErrorText
                        else -> strings.genericExtractionErrorPrefix + e.message
                    }
                )
                // A null info skips the transcript step below.
                null
            } finally {
                isExtracting.value = false
            }
            // Manual subtitles come before auto-generated ones.
            val language = appLanguage.value.name.lowercase(Locale.ROOT)
            val subtitles = info?.subtitles?.filter { Locale.forLanguageTag(it.languageTag).language == language }
                ?.minByOrNull { it.isAutoGenerated } ?: return@launch
            // The "Loading..." literal is what PlayerScreen checks to show its loading text.
            transcriptLang.value = "Loading..."
            withContext(Dispatchers.IO) { loadTranscript(subtitles) }
            // After loading, the field holds the chosen track's language tag in place of the
            // loading marker.
            transcriptLang.value = subtitles.languageTag
        }
    }
}
