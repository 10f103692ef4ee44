/*
 * Checks the activity shell around the web client: the privacy dialog and its agree and reject
 * buttons, the orientation lock on large screens, and how lifecycle changes, the back button and
 * keyboard insets reach a connected RPC client as notifications. Each test starts its own host, so
 * a test's Robolectric qualifiers apply before the activity is created.
 */
package com.alnolin.flipper.flipperandroid

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Assigned at the start of every test, since tearDown reads it.
     */
    private lateinit var host: AppHost

    @After
    fun tearDown() = host.destroy()

    @Test
    fun privacyDialogShowsTheTermsUntilAgreedAndNeverAgain() {
        host = AppHost.start()
        // The dialog shows on a fresh start because nothing has been agreed yet.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(R.id.message)!!.text.toString()
        val terms = host.activity.assets.open("privacy_terms.txt").bufferedReader().readText()
        val policy = host.activity.assets.open("privacy_policy.txt").bufferedReader().readText()
        // The dialog's message holds the full text of both asset files.
        assertTrue(message.contains(terms) && message.contains(policy))

        dialog.findViewById<Button>(R.id.agree_button)!!.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(SharedPreferencesHelper.hasAcceptedPrivacyDialog(host.activity))
        // Counted after agreeing, so the pause and resume can be shown not to open the dialog
        // again.
        val shown = ShadowDialog.getShownDialogs().size
        host.controller.pause().resume()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun rejectingThePrivacyDialogFinishesTheTask() {
        host = AppHost.start()
        // Rejecting finishes the activity and leaves the agreement unset.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.reject_button)!!.performClick()
        assertTrue(host.activity.isFinishing)
        assertFalse(SharedPreferencesHelper.hasAcceptedPrivacyDialog(host.activity))
    }

    @Test
    @Config(qualifiers = "large")
    fun tabletsAreLockedToLandscape() {
        host = AppHost.start()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
    }

    @Test
    fun lifecycleBackAndKeyboardReachTheClient() {
        host = AppHost.start()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
        assertEquals(1f, host.activity.mainWebView.alpha)
        val client = RpcClient(host)

        // Pausing and resuming the controller send background and then foreground notifications.
        host.controller.pause()
        client.notification("host/lifecycle/background")
        host.controller.resume()
        client.notification("host/lifecycle/foreground")
        // Back goes to the client as navigateHistory with direction back instead of finishing the
        // activity.
        host.activity.onBackPressed()
        assertEquals("back", client.notification("/menu/navigateHistory").path("direction").asText())
        assertFalse(host.activity.isFinishing)

        val content = host.activity.findViewById<View>(android.R.id.content)!!
        // An IME inset of 300 at the bottom, applied to the content view, yields an overlay
        // notification with height 300 and availableHeight equal to the web view's height.
        ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build())
        val overlay = client.notification("host/keyboard/overlay")
        assertEquals(300.0, overlay.path("height").asDouble(), 0.0)
        assertEquals(host.activity.mainWebView.height.toDouble(), overlay.path("availableHeight").asDouble(), 0.0)
        client.closeBlocking()
    }
}
