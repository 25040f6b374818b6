/*
 * Shows a URL text field and a button that starts playback from the clipboard. Both share the
 * `url` state, so a pasted link also appears in the field. Typing only updates `url`; playback
 * starts only from the button, which passes the link to `onPlayClick` with the current controller
 * and `defaultQuality`. The two label composables at the end take their text from `AppStrings`.
 */
package com.example.youtubeinbackground

import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

/**
 * Inner Column content: URL field + play-from-clipboard button.
 */
internal class PlayerScreenCardContent(
    private val innerShape: RoundedCornerShape,
    private val url: MutableState<String>,
    private val strings: AppStrings,
    private val clipboard: ClipboardManager,
    private val onPlayClick: (String, MediaController?, AudioQuality) -> Unit,
    private val defaultQuality: AudioQuality,
    private val mediaController: MutableState<MediaController?>,
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { PlayerScreenUrlLabel(strings) },
                singleLine = true,
                shape = innerShape,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                FilledTonalButton(
                    onClick = ::onPlayClipboard,
                    shape = innerShape,
                ) {
                    PlayerScreenButtonLabel(strings)
                }
            }
        }
    }

    /**
     * Takes the first clipboard item as text and trims it. A missing clip, a non-text item or a
     * whitespace-only value all become an empty string, and then nothing happens. For example, "
     * abc " becomes "abc".
     */
    private fun onPlayClipboard() {
        val clipText = clipboard.primaryClip
            ?.getItemAt(0)
            ?.text
            ?.toString()
            ?.trim()
            .orEmpty()
        if (clipText.isNotEmpty()) {
            // The field is updated before playback starts, so it shows exactly the trimmed link
            // that was sent to `onPlayClick`.
            url.value = clipText
            // `mediaController.value` is read at click time, so it may still be null if no
            // controller has been stored yet; the callback must accept null.
            onPlayClick(clipText, mediaController.value, defaultQuality)
        }
    }
}

@Composable
internal fun PlayerScreenUrlLabel(strings: AppStrings) {
    Text(strings.youtubeLinkLabel)
}

@Composable
internal fun PlayerScreenButtonLabel(strings: AppStrings) {
    Text(strings.pasteAction)
}
