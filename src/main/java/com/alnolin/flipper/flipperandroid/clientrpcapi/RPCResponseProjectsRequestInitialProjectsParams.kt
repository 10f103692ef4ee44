package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Ids of the projects opened from outside the app, at most one.
 */
class RPCResponseProjectsRequestInitialProjectsParams(elements: Collection<String>) : ArrayList<String>(elements)
