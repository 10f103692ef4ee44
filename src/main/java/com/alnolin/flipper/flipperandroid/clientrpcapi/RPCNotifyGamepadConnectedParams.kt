package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Free-form notification params.
 */
class RPCNotifyGamepadConnectedParams(elements: Map<String, Any?>) : HashMap<String, Any?>(elements)
