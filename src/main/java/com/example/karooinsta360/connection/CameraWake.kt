/*
 * Wakes a camera with a short BLE advertisement imitating a remote: the camera name gives the key
 * placed in manufacturer data, and the adapter is renamed so the scan response carries the remote
 * name. The shared sending flag blocks overlapping bursts and lets the restore of the adapter name
 * run only once; every outcome is reported through status.
 */
package com.example.karooinsta360.connection

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlin.text.Charsets

/** BLE wake burst.  The manufacturer data (company id 0x4C) carries the
 * six-character key taken from the camera name; the adapter temporarily
 * broadcasts as "Insta360 GPS Remote" while advertising. */
object CameraWake {
    private const val REMOTE_NAME = "Insta360 GPS Remote"
    /**
     * True from a successful rename until restore runs; later calls return silently meanwhile.
     */
    private var sending = false

    fun broadcast(context: Context, name: String, status: (String) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            status("Zezwól w Ace Pilot"); return
        }
        // The wake key is the final six alphanumeric characters of the camera name.
        val key = Regex("(?:^|\\s)([A-Za-z0-9]{6})$").find(name.trim())?.groupValues?.get(1)
            ?: run { status("Sprawdź nazwę kamery"); return }
        try {
        val manager = context.getSystemService(BluetoothManager::class.java)
        val adapter = manager?.adapter
        val advertiser = adapter?.bluetoothLeAdvertiser
        if (adapter == null || advertiser == null) { status("Brak nadajnika BLE"); return }
        // The payload is 24 bytes: a fixed 12-byte prefix, the six ASCII key bytes, then a fixed
        // 6-byte suffix.
        val payload = byteArrayOf(
            0x02, 0x15,
            0x09, 0x4F, 0x52, 0x42, 0x49, 0x54, // "ORBIT"
            0x09,
            0xff.toByte(), 0x0f,
            0x00,
        ) + key.toByteArray(Charsets.US_ASCII) + byteArrayOf(
            0x00, 0x00, 0x00, 0x00,
            0xe4.toByte(), 0x01,
        )
        val data = AdvertiseData.Builder().addManufacturerData(0x4C, payload).build()
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(4_000)
            .build()
        // The scan response carries the adapter name, which is why the rename must happen first.
        val scanResponse = AdvertiseData.Builder().setIncludeDeviceName(true).build()

        if (sending) return
        // The original name is kept for restore; a blank name aborts, since it could not be put
        // back.
        val original = adapter.name
        if (original.isNullOrBlank() || original != REMOTE_NAME && !adapter.setName(REMOTE_NAME)) {
            status("Nie można nadać nazwy pilota"); return
        }
        sending = true

        val main = Handler(Looper.getMainLooper())
        // Puts the name back only if it is still the remote name, so a rename made meanwhile is
        // kept.
        fun restore() {
            if (!sending) return
            sending = false
            try { if (original != REMOTE_NAME && adapter.name == REMOTE_NAME) adapter.setName(original) }
            catch (_: SecurityException) { status("Sprawdź nazwę Bluetooth Karoo") }
        }
        // Wait for the adapter rename to take effect before starting the advertiser.
        main.postDelayed({
        try {
        // setName is asynchronous, so the name is checked again after 750 ms.
        if (adapter.name != REMOTE_NAME) {
            restore(); status("Nie udało się ustawić nazwy pilota"); return@postDelayed
        }
        // The callbacks only report; restoring the name is left to the later timer.
        advertiser.startAdvertising(settings, data, scanResponse,
            object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                    status("Wybudzam…")
                }
                override fun onStartFailure(errorCode: Int) {
                    status("Błąd BLE ($errorCode)")
                }
            })
        } catch (_: RuntimeException) {
            restore(); status("Nie udało się nadać sygnału BLE")
        }
        }, 750)
        // Advertising starts at 750 ms and stops by itself 4000 ms later, at 4750 ms, so this
        // restore at 6000 ms always follows it.
        main.postDelayed({ restore() }, 6_000)
        } catch (_: SecurityException) {
            status("Zezwól w Ace Pilot")
        } catch (_: IllegalStateException) {
            status("Sprawdź Bluetooth")
        }
    }
}
