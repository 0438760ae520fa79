/*
 * Formats one payload byte as two uppercase, zero-padded hex digits for log lines, so -1 becomes
 * "FF" and 10 becomes "0A".
 */
package com.example.karooinsta360.connection

// Hex byte formatter for diagnostic logging of BatteryStatus response payloads
// (see handleBatteryResponse).
internal object BatteryResponseHexByte : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
