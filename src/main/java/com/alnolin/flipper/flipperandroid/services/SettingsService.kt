/*
 * Handles the settings-save RPC by merging the submitted settings into the stored ones, writing
 * the result back through SharedPreferencesHelper, and replying with an empty response. The
 * companion function reads the stored "ui.language" entry.
 */
package com.alnolin.flipper.flipperandroid.services

import android.content.Context
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.IUserSettings
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestSettingsSaveParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseSettingsSaveParams
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

class SettingsService(private val context: Context): IService() {

    inner class SaveSettingsHandler : IRPCRequestHandler {

        override val method = ClientAPIRequest.SettingsSave

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // If params is any other type, this cast throws ClassCastException before anything is
            // saved.
            val settingsSaveParams = rpcRequest.params as RPCRequestSettingsSaveParams
            val currentSettings: IUserSettings = SharedPreferencesHelper.getUserSettings(context)
            val validateSettings: IUserSettings = IUserSettings(settingsSaveParams.settings)

            // Submitted keys overwrite stored ones and other stored keys are kept, so stored {a:1,
            // b:2} merged with {b:3} gives {a:1, b:3}.
            for ((key, item) in validateSettings) {
                currentSettings[key] = item
            }

            // The whole merged map is written back, not just the submitted entries.
            SharedPreferencesHelper.setUserSettings(context, currentSettings)

            reply(null, RPCResponse.SettingsSave(RPCResponseSettingsSaveParams(emptyMap())))
        }
    }

    override val handlers: List<SaveSettingsHandler> = listOf(SaveSettingsHandler())

    companion object {
        // Returns null when no "ui.language" entry exists; otherwise the entry's value is cast to
        // String, which throws if it holds another type.
        fun getUserSettingLanguage(context: Context): String? {
            val setting = SharedPreferencesHelper.getUserSettings(context)["ui.language"]

            return if (setting == null) {
                null
            } else {
                setting.value as String
            }
        }
    }
}
