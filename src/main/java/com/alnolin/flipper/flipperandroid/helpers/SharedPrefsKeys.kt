package com.alnolin.flipper.flipperandroid.helpers

/**
 * Keys in the app's preferences file.
 */
enum class SharedPrefsKeys(val value: String) {
    CHINESE_PRIVACY_POLICY_KEY("chinesePrivacyPolicyAccepted"),
    USER_SETTINGS("userSettings"),
    SENTRY_ENABLED("sentryEnabled"),
}
