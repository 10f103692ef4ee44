package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Free-form notification params.
 */
class RPCNotifyConfigurationChangedParams(elements: Map<String, Any?>) : HashMap<String, Any?>(elements)
