/*
 * Holds helpers shared by the test classes. They launch and relaunch MainActivity, reach the
 * Application, grant the microphone, write the simulated device's settings file, tap controls and
 * wait for runs, and set the volume slider.
 */
package com.welnoro.audiotester

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Launches the app as a user starts it. ViewModelProvider.AndroidViewModelFactory keeps the first
 * Application it sees in a static; it is cleared so that MainViewModel gets this test's Application.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    // The static field is set to null through reflection, because it is private.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Closes the app and starts it again, with a new MainViewModel reading what Store kept. */
fun ActivityScenario<MainActivity>.restart(): ActivityScenario<MainActivity> {
    close()
    return launchApp()
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric's shadow grants RECORD_AUDIO, so the app's permission check passes without a dialog.
 */
fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

/** Moves the simulated phone: writes the stand-in's settings file (see stubs/aaudio). */
fun device(vararg settings: String) =
    File(System.getenv("AUDIOTESTER_DEVICE")).writeText(settings.joinToString("\n"))

/** Taps the first control showing [text] and waits until a run that it started has finished. */
fun ComposeTestRule.tap(text: String) {
    onAllNodesWithText(text)[0].performClick()
    // Waiting for idle first lets the click's recomposition land, so a run it starts is already
    // showing "Playing sweeps…".
    waitForIdle()
    // Waits up to 60 s for the running label to disappear. This returns at once when the tap
    // started no run.
    waitUntil(60_000) { onAllNodesWithText("Playing sweeps…").fetchSemanticsNodes().isEmpty() }
}

/** Moves the volume slider to [db]. */
fun ComposeTestRule.slideVolume(db: Float) =
    onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(db) }
