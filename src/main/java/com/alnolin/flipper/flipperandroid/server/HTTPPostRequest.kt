package com.alnolin.flipper.flipperandroid.server

import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIV1HTTPPostRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.HTTPPostSentryEnabledBodyV1
import com.alnolin.flipper.flipperandroid.clientrpcapi.mapper
import fi.iki.elonen.NanoHTTPD.IHTTPSession

/**
 * Typed form of one HTTP POST from the client: the method is the request path and params its
 * parsed JSON body.
 */
sealed class HTTPPostRequest(val method: ClientAPIV1HTTPPostRequest, val params: Any) {

    class SentryEnabled(params: HTTPPostSentryEnabledBodyV1): HTTPPostRequest(ClientAPIV1HTTPPostRequest.V1SentryEnabled, params)

    companion object {
        /**
         * Null when the path is not a known POST request or the body does not parse into that
         * request's body class.
         */
        fun fromHTTPSession(session: IHTTPSession): HTTPPostRequest? = try {
            val files = HashMap<String, String>()
            session.parseBody(files)
            val body = files["postData"] ?: "{}"
            when (ClientAPIV1HTTPPostRequest.fromValue(session.uri)) {
                ClientAPIV1HTTPPostRequest.V1SentryEnabled ->
                    SentryEnabled(mapper.readValue(body, HTTPPostSentryEnabledBodyV1::class.java))
            }
        } catch (e: Exception) {
            null
        }
    }
}
