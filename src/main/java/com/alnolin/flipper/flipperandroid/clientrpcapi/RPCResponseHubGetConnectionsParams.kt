package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * The devices of the open hub connections.
 */
class RPCResponseHubGetConnectionsParams(elements: Collection<IDeviceFound>) : ArrayList<IDeviceFound>(elements)
