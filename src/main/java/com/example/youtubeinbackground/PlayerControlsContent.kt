/*
 * Renders a media player's controls in Compose: a seek slider with position and length labels,
 * 30-second skip buttons, play/pause, a button that saves the position to SharedPreferences, and a
 * playback speed menu. All displayed values come from Compose state objects passed into
 * PlayerControlsContent, so the controls redraw when those states change. Playback commands go
 * through the MediaController in mediaControllerState, and they do nothing while it is null. The
 * top-level composables at the end draw the play/pause face, the speed label and the speed
 * choices.
 */
package com.example.youtubeinbackground

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

/**
 * The states are shared with the caller, and this class only reads them, except currentPosState,
 * which the slider overwrites when a drag is released.
 */
internal class PlayerControlsContent(
    private val durationState: MutableLongState,
    private val currentPosState: MutableLongState,
    private val mediaControllerState: MutableState<MediaController?>,
    private val sharedPref: SharedPreferences,
    private val context: Context,
    private val strings: AppStrings,
    private val isPlayingState: MutableState<Boolean>,
    private val playbackSpeedState: MutableState<Float>,
) {
    /**
     * Declared on ColumnScope, so it must be called inside a parent Column; it lays out its own
     * padded Column within it.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This is the fraction of the track played, clamped to 0..1, so 45000 of 180000 gives
            // 0.25. A duration of zero or less gives 0 and avoids dividing by zero.
            val progress = if (readDuration() > 0) {
                (readCurrentPos().toFloat() / readDuration()).coerceIn(0f, 1f)
            } else 0f

            // Maps the slider fraction back to milliseconds on release: 0.5 of 180000 is 90000.
            // While dragging, the thumb follows the finger. Dragging does nothing while the duration
            // is unknown, and releasing does not seek when no controller is attached.
            val dragProgress = remember { mutableStateOf<Float?>(null) }
            Slider(value = dragProgress.value ?: progress, onValueChange = {
                if (readDuration() > 0) dragProgress.value = it
            }, onValueChangeFinished = {
                dragProgress.value?.let {
                    // The target is written into shared state first, so the seek below reads it
                    // and the time label shows it right away.
                    currentPosState.longValue = (readDuration() * it).toLong()
                    readController()?.seekTo(readCurrentPos())
                }
                dragProgress.value = null
            })

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(text = formatMs(readCurrentPos()), style = MaterialTheme.typography.labelMedium)
                Text(text = formatMs(readDuration()), style = MaterialTheme.typography.labelMedium)
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // The target is the last known position minus 30000 ms and is not clamped here, so
                // near the start it can be negative.
                IconButton(onClick = { readController()?.seekTo(readCurrentPos() - 30000) }) {
                    Text("-30")
                }

                // Play or pause is chosen from isPlayingState, the last reported state, not by
                // querying the controller.
                FilledIconButton(
                    onClick = {
                        if (readIsPlaying()) readController()?.pause() else readController()?.play()
                    },
                    content = { PlayPauseIcon(isPlayingState) }
                )

                // The target is the last known position plus 30000 ms, unclamped, so near the end
                // it can pass the duration.
                IconButton(onClick = { readController()?.seekTo(readCurrentPos() + 30000) }) {
                    Text("+30")
                }

                // Saves the current position (and progress fraction) for the current media item
                IconButton(onClick = {
                    val mediaId = readController()?.currentMediaItem?.mediaId
                    if (mediaId != null) {
                        // The position in ms is stored under the media ID, and the fraction is
                        // stored under the ID plus "_progress". At 90000 of 180000 that saves
                        // 90000 and 0.5. The fraction is skipped while the duration is unknown.
                        val edit = sharedPref.edit().putLong(mediaId, readCurrentPos())
                        if (readDuration() > 0) {
                            edit.putFloat(mediaId + "_progress", readCurrentPos().toFloat() / readDuration())
                        }
                        // The toast shows only when the controller has a current item with an ID;
                        // with no controller, nothing is saved and nothing is shown.
                        edit.apply()
                        Toast.makeText(context, strings.positionSaved, Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Text("💾")
                }
            }

            // Playback Speed Control
            val expanded = remember { mutableStateOf(false) }
            // The speed button and its dropdown share this centered Box, so the menu opens
            // anchored to the button.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                TextButton(onClick = { expanded.value = true }) {
                    SpeedLabel(playbackSpeedState)
                }
                DropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false }
                ) {
                    // Picking a speed or tapping outside sets expanded back to false, which closes
                    // the menu.
                    PlaybackSpeedMenu(mediaControllerState, expanded)
                }
            }
        }
    }

    // Helpers

    private fun readDuration() = durationState.longValue
    /**
     * Reading these values during composition makes Content recompose when they change, while
     * reads inside click lambdas use the value at click time.
     */
    private fun readCurrentPos() = currentPosState.longValue
    private fun readController() = mediaControllerState.value
    private fun readIsPlaying() = isPlayingState.value
}

/** The play/pause button's face, following the player's last reported state. */
@Composable
internal fun PlayPauseIcon(isPlayingState: MutableState<Boolean>) {
    Text(if (isPlayingState.value) "⏸" else "▶")
}

/** The current playback speed, such as "1.5x". */
@Composable
internal fun SpeedLabel(playbackSpeedState: MutableState<Float>) {
    // The Float is formatted by its default string, so a speed of 1f shows as "1.0x".
    Text("${playbackSpeedState.value}x")
}

/** The speeds to pick from; a pick sets the controller's speed and closes the menu. */
@Composable
internal fun PlaybackSpeedMenu(mediaControllerState: MutableState<MediaController?>, expanded: MutableState<Boolean>) {
    // A pick is sent only to the controller and never writes playbackSpeedState, so the label
    // changes only when that state is updated. With no controller, the pick just closes the menu.
    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
        DropdownMenuItem(
            text = { Text("${speed}x") },
            onClick = {
                mediaControllerState.value?.setPlaybackSpeed(speed)
                expanded.value = false
            }
        )
    }
}
