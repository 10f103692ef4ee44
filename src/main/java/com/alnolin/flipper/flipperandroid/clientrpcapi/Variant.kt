package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Free-form part of the app configuration; the host does not read its fields.
 */
class Variant(elements: Map<String, Any?>) : HashMap<String, Any?>(elements)
