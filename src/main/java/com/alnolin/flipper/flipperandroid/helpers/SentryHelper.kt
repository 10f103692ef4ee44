/*
 * Wraps Sentry error reporting for the app. initialize sets up the SDK at startup only when the
 * DSN constant is non-empty and isEnabled agrees. The capture overloads and setUserAgent then send
 * messages, exceptions and tags through Sentry's static API, so they rely on initialize having run
 * for events to carry the tags set in configureSentry.
 */
package com.alnolin.flipper.flipperandroid.helpers

import android.content.Context

import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.clientrpcapi.PlatformType

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.Message

object SentryHelper {
    const val TAG = "SentryHelper"

    fun initialize(context: Context) {
        // isEnabled reads SharedPreferences here, so a changed opt-in only takes effect the next
        // time initialize runs.
        if ("https://SENTRY_PUBLIC_KEY@sentry.example/3" != "" && isEnabled(context)) {
            SentryAndroid.init(context) { options -> configureSentry(context, options) }
            return
        }

        FlipperLogger.d(TAG, "Sentry disabled")
    }

    /**
     * Runs as the options callback of SentryAndroid.init. The tags set here are attached to the
     * events the SDK sends.
     */
    private fun configureSentry(context: Context, options: SentryAndroidOptions) {
        options.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/3"
        options.environment = "production"
        options.tags["appId"] = "spike"
        options.tags["versionName"] = "3.4.1"
        options.tags["versionCode"] = "1698387522"
        options.tags["buildType"] = "production"
        val platformType = DeviceHelper.getPlatformType(context)
        // Only PlatformType.Chrome yields a chromeOS tag of "true"; any other platform type gives
        // "false".
        val isChromeOS = platformType == PlatformType.Chrome
        options.tags["chromeOS"] = isChromeOS.toString()
    }

    @Suppress("CheckResult")
    public fun setUserAgent(userAgent: String) {
        Sentry.setTag("userAgent", userAgent)
    }

    /**
     * The TAG parameter shadows the object's constant, so the caller's tag is both logged and
     * prefixed to the message. For example, capture("Hub", "lost") sends "Hub: lost".
     */
    fun capture(TAG: String, message: String) {
        FlipperLogger.e("Capturing: $TAG", message)
        Sentry.captureMessage("$TAG: $message")
    }

    fun capture(throwable: Throwable) {
        Sentry.captureException(throwable)
    }

    /**
     * Builds the event by hand so the throwable and a message travel together at ERROR level. A
     * null msg is replaced with a fixed placeholder text.
     */
    fun capture(throwable: Throwable, msg: String?) {
        val sentryMessage = Message()
        sentryMessage.message = msg ?: "msg is empty"

        val event = SentryEvent()
        event.throwable = throwable
        event.message = sentryMessage
        event.level = SentryLevel.ERROR

        Sentry.captureEvent(event)
    }

    // A stored preference wins; otherwise enabled whenever a DSN is configured.
    public fun isEnabled(context: Context): Boolean {
        return SharedPreferencesHelper.getSentryEnabled(context) ?: ("https://SENTRY_PUBLIC_KEY@sentry.example/3".isNotEmpty())
    }
}
