package com.alnolin.flipper.flipperandroid.connectionmanager.scanners.common

import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubStartScanParams

/**
 * A scanner for one hub connection type. ScanManager keeps one instance per type and calls scan
 * and stop on it repeatedly, so both must be safe to call again.
 */
interface BaseScanner {
    /**
     * Starts looking for devices; each device found is handed to the callback given at
     * construction.
     */
    fun scan(params: RPCRequestHubStartScanParams)

    /**
     * Stops looking. Safe to call when no scan is running.
     */
    fun stop()
}
