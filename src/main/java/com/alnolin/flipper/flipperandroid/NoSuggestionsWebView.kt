/*
 * Adds one input-type flag to every input connection that the web view opens.
 */
package com.alnolin.flipper.flipperandroid

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView

/**
 * The main web view. Its inputs ask the soft keyboard not to offer suggestions, so typed code is
 * not autocorrected.
 */
class NoSuggestionsWebView(context: Context) : WebView(context) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        // The flag is ORed in after the base class has filled outAttrs, so the class and variation
        // bits that WebView set are kept.
        outAttrs.inputType = outAttrs.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        return connection
    }
}
