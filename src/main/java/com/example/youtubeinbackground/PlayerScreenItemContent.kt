/*
 * Wraps the URL card content in a full-width elevated card that uses `cardShape`, while the inner
 * field and button use `innerShape`. Every other argument is passed unchanged to
 * `PlayerScreenCardContent`. Both classes hold the same `MutableState` objects, so the URL and
 * controller stay shared and survive recomposition.
 */
package com.example.youtubeinbackground

import android.content.ClipboardManager
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.media3.session.MediaController

/**
 * Outer ElevatedCard wrapping [PlayerScreenCardContent].
 */
internal class PlayerScreenItemContent(
    private val cardShape: RoundedCornerShape,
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
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = cardShape,
        ) {
            // A new instance is built on every recomposition. This loses nothing, because the only
            // changing data lives in the `MutableState` objects passed in.
            PlayerScreenCardContent(
                innerShape = innerShape,
                url = url,
                strings = strings,
                clipboard = clipboard,
                onPlayClick = onPlayClick,
                defaultQuality = defaultQuality,
                mediaController = mediaController,
            ).Content()
        }
    }
}
