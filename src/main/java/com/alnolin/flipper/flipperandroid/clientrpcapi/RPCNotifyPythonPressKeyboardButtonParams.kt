package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Free-form notification params.
 */
class RPCNotifyPythonPressKeyboardButtonParams(elements: Map<String, Any?>) : HashMap<String, Any?>(elements)
