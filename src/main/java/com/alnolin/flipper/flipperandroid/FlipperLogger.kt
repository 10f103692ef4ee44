/*
 * A thin pass-through to android.util.Log, with one method per level taking the same tag and
 * message arguments; e passes a null throwable on when none is given.
 */
package com.alnolin.flipper.flipperandroid

import android.util.Log

/**
 * The app's log, over android.util.Log.
 */
object FlipperLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun w(tag: String, throwable: Throwable) {
        Log.w(tag, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
