/*
 * Maps one CaptureStatus payload byte to a zero-padded uppercase hex pair for logs, such as 5 to
 * "05" and -2 to "FE".
 */
package com.example.karooinsta360.connection

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Hex byte formatter for diagnostic logging of CaptureStatus payloads
// (see handleCaptureStatusPayload).
internal object CaptureStatusPayloadHexByte : Lambda<CharSequence>(1), Function1<Byte, CharSequence> {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
