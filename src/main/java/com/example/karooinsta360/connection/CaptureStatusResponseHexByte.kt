/*
 * Renders one CaptureStatus response byte as two uppercase hex digits for joined log output; -16
 * prints "F0", and 15 prints "0F".
 */
package com.example.karooinsta360.connection

// Hex byte formatter used only for diagnostic logging of CaptureStatus response
// payloads (see handleCaptureStatusResponse).
internal object CaptureStatusResponseHexByte : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
