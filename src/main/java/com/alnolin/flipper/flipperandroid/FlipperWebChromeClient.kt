/*
 * Shows a page's full-screen custom view, such as video, by laying it over the activity's decor
 * view, and restores the window afterwards. onShowCustomView saves the current system UI flags and
 * requested orientation into fields before switching to immersive mode. onHideCustomView puts
 * those saved values back and tells the WebView the view is gone. The two calls must run as a
 * pair, show before hide.
 */
package com.alnolin.flipper.flipperandroid

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

open class FlipperWebChromeClient(
    val mainActivity: MainActivity,
    val webView: WebView
): WebChromeClient() {

    /**
     * Non-null exactly while a custom view is attached. It decides whether getDefaultVideoPoster
     * returns null, and it makes a second onShowCustomView act as a hide.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: CustomViewCallback? = null
    private var mOriginalOrientation = 0
    private var mOriginalSystemUiVisibility = 0

    override fun getDefaultVideoPoster(): Bitmap? {
        return if (mCustomView == null) {
            null
        } else BitmapFactory.decodeResource(mainActivity.getResources(), R.attr.checkboxStyle)
    }

    override fun onHideCustomView() {
        (mainActivity.getWindow().decorView as FrameLayout).removeView(this.mCustomView)
        this.mCustomView = null
        mainActivity.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility)
        mainActivity.setRequestedOrientation(this.mOriginalOrientation)
        // Throws if no show came before this hide, since only onShowCustomView sets the callback.
        this.mCustomViewCallback!!.onCustomViewHidden()
        this.mCustomViewCallback = null
        webView.clearFocus()
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        if (this.mCustomView != null) {
            onHideCustomView()
            return
        }
        this.mCustomView = view
        // Saved before the immersive flags below overwrite it, so onHideCustomView can restore the
        // window as it was.
        this.mOriginalSystemUiVisibility = mainActivity.getWindow().getDecorView().systemUiVisibility
        this.mOriginalOrientation = mainActivity.requestedOrientation
        this.mCustomViewCallback = callback
        (mainActivity.getWindow().decorView as FrameLayout).addView(
            this.mCustomView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Immersive full screen while the custom view is shown
        mainActivity.getWindow().getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }
}
