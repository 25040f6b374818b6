/*
 * The tests and Start reach the app through this file. The first use of AppHost runs its init,
 * which starts the servers and sets their addresses as system properties before any activity reads
 * them. launch() then replaces PlaybackService and opens MainActivity. play() and
 * playAndSaveAndStop() drive the home screen and return the service's player, which tests inspect
 * directly. Every wait goes through waitFor, which drives the main looper that Robolectric
 * otherwise leaves paused.
 */
package com.example.youtubeinbackground

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the app's host does around MainActivity under Robolectric, for the tests and the start command (Start.kt): it
 * starts the stand-in servers of stubs/, points the app at them, stops them when the JVM ends, and binds
 * PlaybackService, which Robolectric's bindService never creates.
 */
object AppHost {
    init {
        // Each server is given port 0 and prints its address as the first line of its output.
        // readLine blocks until that line comes, so the property is set before launch runs.
        val servers = listOf("licence-server" to "licence.server.url", "video-service" to "video.service.url").map { (name, property) ->
            ProcessBuilder("python3", "stubs/$name/server.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start().also {
                System.setProperty(property, it.inputStream.bufferedReader().readLine())
            }
        }
        // Ends the server processes when the JVM exits, because nothing else stops them between
        // test classes.
        Runtime.getRuntime().addShutdownHook(Thread { servers.forEach(Process::destroy) })
    }

    /**
     * Set by every launch(). play() reads sessions[0] from it, so only the latest service's
     * session is ever used.
     */
    lateinit var service: PlaybackService

    /**
     * Binds a new PlaybackService, then starts MainActivity as the launcher does and waits for its licence check and
     * its MediaController.
     */
    fun launch(): ActivityScenario<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, PlaybackService::class.java)
        // media3 keeps every session in a static registry: the last test's session goes first.
        if (::service.isInitialized) service.onDestroy()
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // Gives the binder a MediaController gets through SERVICE_INTERFACE. Registering it under
        // the component lets the activity's bindService reach this service instance.
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        return ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            waitFor { var checked = false; scenario.onActivity { checked = !it.isLicenseChecking.value && it.controllerFuture!!.isDone }; checked }
        }
    }

    /** Runs the main looper, where the app's results arrive, until [done] or 20 s have passed. */
    fun waitFor(done: () -> Boolean) {
        // The deadline is wall-clock time, 20 000 ms from the call.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances Robolectric's paused main looper by 10 ms, then sleeps 10 ms of real time.
            // Work on other threads, such as the server calls, then has time to post its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}

/**
 * Types [link] into the link field, presses Play and waits until the service's player has prepared its item. Under
 * Robolectric the player plays its data as fast as it loads and may then wait for more, so tests look at a paused
 * player ("Save & stop") or at what was asked of it.
 */
fun ComposeTestRule.play(link: String): Player {
    onNodeWithText("YouTube link").performTextReplacement(link)
    // Index 0 is the home screen's Play. Once something has loaded, the controls add a second
    // Play, which tests reach at index 1.
    onAllNodesWithText("Play")[0].performClick()
    val player = AppHost.service.sessions[0].player
    // A positive duration shows the item is prepared, and playWhenReady shows that playback was
    // asked for.
    AppHost.waitFor { player.playWhenReady && player.duration > 0 }
    return player
}

/** Plays [link], pauses it with "Save & stop" and lets the screen poll the paused player's position and duration. */
fun ComposeTestRule.playAndSaveAndStop(link: String): Player {
    val player = play(link)
    onNodeWithText("Save & stop").performClick()
    AppHost.waitFor { !player.playWhenReady }
    // Moves the compose clock 600 ms so the screen's position and duration polling runs at least
    // once before tests read the times.
    mainClock.advanceTimeBy(600)
    return player
}
