/*
 * Asks Play Core for review info and, when that request succeeds with a result, launches the
 * in-app review flow on the given activity. A failed request is reported through SentryHelper
 * under TAG. A null result ends the listener without launching anything, and the flow's outcome is
 * not acted on.
 */
package com.alnolin.flipper.flipperandroid.helpers

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.alnolin.flipper.flipperandroid.MainActivity

object AppReviewHelper {
    private const val TAG = "AppReviewHelper"

    fun openGooglePlayAppReview(mainActivity: MainActivity) {
        val reviewManager = ReviewManagerFactory.create(mainActivity)
        val reviewRequest = reviewManager.requestReviewFlow()
        reviewRequest.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result ?: return@addOnCompleteListener

                val flow = reviewManager.launchReviewFlow(mainActivity, reviewInfo)
                flow.addOnCompleteListener {
                    // At this point the flow has finished
                }
            } else {
                SentryHelper.capture(TAG, "Could not requestReviewFlow: ${task.exception?.message}")
            }
        }
    }
}
