package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Free-form notification params.
 */
class RPCNotifyContentCodeStackRequestParams(elements: Map<String, Any?>) : HashMap<String, Any?>(elements)
