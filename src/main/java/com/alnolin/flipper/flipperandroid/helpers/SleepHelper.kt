package com.alnolin.flipper.flipperandroid.helpers

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

import com.alnolin.flipper.flipperandroid.FlipperLogger

object SleepHelper {
    private const val TAG = "SleepHelper"
    private val handler = Handler(Looper.getMainLooper())
    private var release: Runnable? = null

    /**
     * Keeps the screen on for durationMs from now; a later call replaces the earlier time. Failures
     * are logged and leave the screen as it was.
     */
    fun tryKeepScreenOn(activity: Activity, durationMs: Long) {
        handler.post {
            try {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                release?.let { handler.removeCallbacks(it) }
                release = Runnable {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }.also { handler.postDelayed(it, durationMs) }
            } catch (e: Exception) {
                FlipperLogger.w(TAG, e)
            }
        }
    }
}
