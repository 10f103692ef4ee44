package com.alnolin.flipper.flipperandroid.jsonrpc

/**
 * The JSON-RPC 2.0 messages are those of the jsonrpc2-base library, under the names this app uses.
 */
typealias JSONRPC2Request = com.thetransactioncompany.jsonrpc2.JSONRPC2Request
typealias JSONRPC2Response = com.thetransactioncompany.jsonrpc2.JSONRPC2Response
typealias JSONRPC2Notification = com.thetransactioncompany.jsonrpc2.JSONRPC2Notification
typealias JSONRPC2Error = com.thetransactioncompany.jsonrpc2.JSONRPC2Error
typealias JSONRPC2ParseException = com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException
