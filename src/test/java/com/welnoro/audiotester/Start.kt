/*
 * Runs the app on the build machine as a scripted session and leaves both a text dump and an image
 * of the screen it ends on. Steps run in order, one after another, and each tap waits for any run
 * it starts. So a step such as device can change the simulated phone between two taps.
 */
package com.welnoro.audiotester

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start on this machine (see README.md): MainActivity launched under Robolectric as a
 * user opens it, with the microphone allowed. It does the steps of -Dsteps, separated by ';':
 *   tap TEXT            taps the first control showing TEXT and waits for a run it starts
 *   type LABEL = TEXT   types TEXT into the field labelled LABEL
 *   advanced            flips the Advanced switch
 *   volume DB           moves the volume slider to DB
 *   device K = V, ...   moves the simulated phone: rewrites the stand-in's settings file
 * then prints the text its screen shows (the Compose semantics tree) and writes a PNG of the
 * screen to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        grantMic()
        launchApp()
        // An unset or empty property gives no steps, and the screen is dumped just as it opens.
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val verb = step.substringBefore(' ')
            // Everything after the first space is the argument. A step with no space, such as
            // advanced, gets an empty one.
            val arg = step.substringAfter(' ', "").trim()
            when (verb) {
                "tap" -> compose.tap(arg)
                "type" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore('=').trim(), substring = true))
                    .performTextReplacement(arg.substringAfter('=').trim())
                "advanced" -> compose.onNode(isToggleable()).performClick()
                "volume" -> compose.slideVolume(arg.toFloat())
                "device" -> device(*arg.split(',').toTypedArray())
                else -> error("Unknown step: $step")
            }
        }
        println(compose.onRoot().printToString())
        // The path is relative to the working directory. The quality argument has no effect,
        // because PNG is lossless.
        File("target/screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
