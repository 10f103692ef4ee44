/*
 * Reads and writes app settings in the private "flipperMain" SharedPreferences file. These are the
 * privacy-dialog flag, per-project names and creation dates, the serialized user settings and the
 * Sentry opt-in. Project entries use keys built from the project id with fixed prefixes. User
 * settings are stored as one Gson JSON string, which getUserSettings splits back into per-key
 * IUserSetting objects. SentryHelper reads getSentryEnabled to decide whether to start reporting.
 */
package com.alnolin.flipper.flipperandroid.helpers

import android.content.Context
import android.content.SharedPreferences

import com.alnolin.flipper.flipperandroid.clientrpcapi.IUserSetting
import com.alnolin.flipper.flipperandroid.clientrpcapi.IUserSettings

object SharedPreferencesHelper {

    private const val TAG = "SharedPreferencesHelper"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("flipperMain", Context.MODE_PRIVATE)
    }

    fun hasAcceptedPrivacyDialog(context: Context): Boolean {
        return getPrefs(context)
                .getBoolean(SharedPrefsKeys.CHINESE_PRIVACY_POLICY_KEY.value, false)
    }

    fun setHasAcceptedPrivacyDialog(context: Context) {
        getPrefs(context).edit().putBoolean(SharedPrefsKeys.CHINESE_PRIVACY_POLICY_KEY.value, true).apply()
    }

    public fun getProjectName(context: Context, projectId: String): String {
        // An id with no stored name falls back to the text "Project" rather than null.
        return getPrefs(context).getString(projectName(projectId), null) ?: "Project"
    }

    public fun getProjectCreationDate(context: Context, projectId: String): Long {
        // Returns 0 when no date was stored, so callers can't tell a missing date from a stored 0.
        return getPrefs(context).getLong(projectDate(projectId), 0)
    }

    /**
     * A null name removes the key, so the next getProjectName returns the default again.
     */
    public fun setProjectName(context: Context, projectId: String, name: String?) {
        if (name == null) {
            getPrefs(context).edit().remove(projectName(projectId)).apply()
        } else {
            getPrefs(context).edit().putString(projectName(projectId), name).apply()
        }
    }

    public fun setProjectCreationDate(context: Context, projectId: String, date: Long?) {
        if (date == null) {
            getPrefs(context).edit().remove(projectDate(projectId)).apply()
        } else {
            getPrefs(context).edit().putLong(projectDate(projectId), date).apply()
        }
    }

    /**
     * For id "42" this gives "project_42", while projectDate gives "projectdate_42". The prefixes
     * differ at their eighth character, so the two kinds of key never collide.
     */
    private fun projectName(projectId: String): String {
        return "project_$projectId"
    }

    private fun projectDate(projectId: String): String {
        return "projectdate_$projectId"
    }

    public fun getUserSettings(context: Context): IUserSettings {
        val json = getPrefs(context).getString(SharedPrefsKeys.USER_SETTINGS.value, null)

        val map = mutableMapOf<String, IUserSetting>()

        if (json != null) {
            // Parsed untyped first, so each value arrives in Gson's generic map or list form. It
            // is then re-serialized so IUserSetting.fromJson can parse each setting from its own
            // JSON text.
            val lm = Serializers.gson.fromJson(json, Map::class.java)

            lm.entries.forEach {
                val str = Serializers.gson.toJson(it.value)
                map[it.key as String] = IUserSetting.fromJson(str)
            }
        }

        return IUserSettings(map)
    }

    public fun setUserSettings(context: Context, userSettings: IUserSettings) {
        // Written with commit, which writes synchronously, unlike the apply calls elsewhere, so
        // the settings are persisted before this returns.
        val json = Serializers.gson.toJson(userSettings)
        getPrefs(context)
                .edit()
                .putString(SharedPrefsKeys.USER_SETTINGS.value, json)
                .commit()
    }

    public fun getSentryEnabled(context: Context): Boolean? {
        // contains is checked first so an absent key yields null, letting SentryHelper.isEnabled
        // fall back to its default. getBoolean's false default is not reached after that check.
        return if (getPrefs(context).contains(SharedPrefsKeys.SENTRY_ENABLED.value)) {
            getPrefs(context).getBoolean(SharedPrefsKeys.SENTRY_ENABLED.value, false)
        } else {
            null
        }
    }

    public fun setSentryEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(SharedPrefsKeys.SENTRY_ENABLED.value, enabled).apply()
    }
}
