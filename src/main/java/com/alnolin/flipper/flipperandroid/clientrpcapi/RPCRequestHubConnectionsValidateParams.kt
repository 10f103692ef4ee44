package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Free-form request params; the host reads no field of them.
 */
class RPCRequestHubConnectionsValidateParams(elements: Map<String, Any?>) : HashMap<String, Any?>(elements)
