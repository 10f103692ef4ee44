@file:JvmName("HostAppKt")

package com.alnolin.flipper.flipperandroid

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

internal const val TAG = "HostApp"
/**
 * Must match the whole path, e.g. "/content/blt1a2.json" matches, "/content/blt1a2.json/x" does
 * not.
 */
private val CONTENT_STACK_JSON_PATH_PATTERN = Regex("^/content/blt\\w*\\.json")

internal fun WebResourceRequest.isGet() = method == "GET"
/**
 * A null response is never treated as 404.
 */
internal fun WebResourceResponse?.isNotFound() = this != null && statusCode == 404
/**
 * Matches favicon.ico at any path depth.
 */
internal fun Uri.isFavIcon() = lastPathSegment == "favicon.ico"
internal fun Uri.isContentStackJson() =
    path?.matches(CONTENT_STACK_JSON_PATH_PATTERN) ?: false
