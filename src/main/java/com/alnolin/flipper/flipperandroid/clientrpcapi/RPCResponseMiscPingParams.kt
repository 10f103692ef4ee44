package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Free-form response map; the host answers with an empty one.
 */
class RPCResponseMiscPingParams(elements: Map<String, Any?>) : HashMap<String, Any?>(elements)
