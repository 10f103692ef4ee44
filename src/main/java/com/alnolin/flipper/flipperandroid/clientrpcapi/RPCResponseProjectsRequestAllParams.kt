package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Every stored project.
 */
class RPCResponseProjectsRequestAllParams(elements: Collection<RPCProjectItem>) : ArrayList<RPCProjectItem>(elements)
