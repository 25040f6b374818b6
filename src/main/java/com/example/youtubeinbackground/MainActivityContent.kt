/*
 * Picks one of three screens from the activity's state on each pass: a centered spinner with a
 * checking message, the activation form, or the player column. The order of checks matters: a
 * running check wins over everything, then a missing license, and only then the player. Each
 * callback writes back into the activity's state and calls its save or action methods, so the next
 * pass shows the result.
 */
package com.example.youtubeinbackground

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer

/**
 * Top-level Compose content: a progress indicator while the license is being checked,
 * the activation screen when the app is not activated, or otherwise the player UI.
 */
@Composable
internal fun MainActivityContent(activity: MainActivity) {
    // Resolved from the current language every time this runs, so a language change picks up new
    // texts the next time the content is drawn.
    val strings = appStrings(activity.appLanguage.value)

    // Tested before validity, so while a check runs the activation screen is never shown, whatever
    // isLicenseValid holds.
    if (activity.isLicenseChecking.value) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(12.dp))
                Text(strings.statusChecking)
            }
        }
        // Without this return the activation or player content below would also be emitted under
        // the spinner.
        return
    }

    if (!activity.isLicenseValid.value) {
        // The language callback updates state, saves it and applies the locale, the same three
        // steps as in the player branch; keep both in step.
        ActivationScreen(
            strings = strings,
            language = activity.appLanguage.value,
            isSubmitting = activity.isActivationSubmitting.value,
            message = activity.activationMessage.value,
            deviceId = activity.resolveAppDeviceId(),
            onLanguageChange = { lang ->
                activity.appLanguage.value = lang
                activity.saveLanguage(lang)
                activity.applyAppLocale(lang)
            },
            onActivateClick = { phoneNumber, activationCode ->
                activity.activateApp(phoneNumber, activationCode)
            },
        )
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (activity.isInTrial.value) {
            // Tapping activate sets isLicenseValid and isInTrial to false, so with no check
            // running the next pass takes the activation branch above.
            TrialBanner(
                hoursRemaining = activity.trialHoursRemaining.value,
                strings = strings,
                onActivateClick = {
                    activity.isLicenseValid.value = false
                    activity.isInTrial.value = false
                },
            )
        }

        // History items are deleted by their url; a play tap passes the url, controller and chosen
        // quality straight to extractAndPlay.
        PlayerScreen(
            controllerFuture = activity.controllerFuture,
            history = activity.historyState,
            isExtracting = activity.isExtracting.value,
            lastExtractionError = activity.lastExtractionError.value,
            language = activity.appLanguage.value,
            defaultQuality = activity.defaultQuality.value,
            transcriptInfo = activity.transcriptLang.value,
            transcriptLines = activity.transcriptLinesState.value,
            onLanguageChange = { lang ->
                activity.appLanguage.value = lang
                activity.saveLanguage(lang)
                activity.applyAppLocale(lang)
            },
            onDefaultQualityChange = { q ->
                activity.defaultQuality.value = q
                activity.saveDefaultQuality(q)
            },
            onClearHistory = { activity.clearHistory() },
            onDeleteHistoryItem = { item -> activity.removeHistoryItem(item.url) },
            onPlayClick = { url, controller, quality ->
                activity.extractAndPlay(url, controller, quality)
            },
        )
    }
}
