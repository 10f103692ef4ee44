/*
 * Serves the rating request: asks AppReviewHelper to open the review for miscService's
 * mainActivity, then replies with an empty RequestRating answer. It never replies with an error.
 */
package com.alnolin.flipper.flipperandroid.services

import com.alnolin.flipper.flipperandroid.helpers.AppReviewHelper
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCResponse

/**
 * Runs on the main thread: opens the in-app review, then answers. How the review ends is not
 * reported to the client.
 */
fun MiscServiceRequestRatingCoroutine(miscService: MiscService, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
    AppReviewHelper.openGooglePlayAppReview(miscService.mainActivity)
    reply(null, RPCResponse.RequestRating(mapOf()))
}
