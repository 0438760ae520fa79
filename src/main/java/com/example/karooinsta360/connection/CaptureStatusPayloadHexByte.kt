/*
 * Maps one CaptureStatus payload byte to a zero-padded uppercase hex pair for logs, such as 5 to
 * "05" and -2 to "FE".
 */
package com.example.karooinsta360.connection

// Hex byte formatter for diagnostic logging of CaptureStatus payloads
// (see handleCaptureStatusPayload).
internal object CaptureStatusPayloadHexByte : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
