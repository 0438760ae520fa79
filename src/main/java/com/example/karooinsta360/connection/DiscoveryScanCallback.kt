/*
 * Receives BLE scan results, reports each named device to a callback as address and name, and only
 * logs scan failures.
 */
package com.example.karooinsta360.connection

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

/** Discovery scan listener; each result with a device name is passed to [onFound] as (address, name). */
internal class DiscoveryScanCallback(private val onFound: (String, String) -> Unit) : ScanCallback() {
    @android.annotation.SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Results without a name are dropped, and nothing here deduplicates, so one device can be
        // reported once per scan result.
        result.device.name?.let { onFound(result.device.address, it) }
    }
    /**
     * Failures are only logged; no rescan is started here.
     */
    override fun onScanFailed(errorCode: Int) { Log.e("Insta360ConnMgr", "Discovery scan failed: $errorCode") }
}
