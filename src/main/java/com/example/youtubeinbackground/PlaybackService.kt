/*
 * Owns the single ExoPlayer and the MediaSession around it, which every controller, including
 * MainActivity's, reaches through onGetSession. Both are built in onCreate and released in
 * onDestroy.
 */
package com.example.youtubeinbackground

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Keeps the player and its session alive in the background, after the activity is gone. The seek back and forward
 * buttons move 30 s.
 */
class PlaybackService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy, so onGetSession then offers no session.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).setSeekBackIncrementMs(30_000).setSeekForwardIncrementMs(30_000).build()
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player is released before the session that wraps it. Clearing the field afterwards
        // means a second onDestroy, such as AppHost.launch calls on a test's old service, skips
        // both releases.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
