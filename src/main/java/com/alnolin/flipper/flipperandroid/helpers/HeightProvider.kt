package com.alnolin.flipper.flipperandroid.helpers

import android.app.Activity
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * From construction on, reports the soft keyboard's height in pixels each time it changes, read
 * from the window insets that reach the activity's content view.
 */
class HeightProvider(activity: Activity, private val listener: HeightListener) {
    interface HeightListener {
        fun onHeightChanged(keyboardHeight: Int)
    }

    private var keyboardHeight = 0

    init {
        val content = activity.findViewById<View>(android.R.id.content)!!
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val height = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            if (height != keyboardHeight) {
                keyboardHeight = height
                listener.onHeightChanged(height)
            }
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }
}
