package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Connection details of a found hub; free-form, the host does not read them.
 */
class Btc(elements: Map<String, Any?>) : HashMap<String, Any?>(elements)
