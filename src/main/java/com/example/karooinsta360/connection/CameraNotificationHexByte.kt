/*
 * Turns each notification payload byte into two uppercase hex digits; negative bytes wrap to
 * unsigned, so -128 prints "80".
 */
package com.example.karooinsta360.connection

// Hex byte formatter for diagnostic logging of camera notification payloads
// (see handleCameraNotification).
internal object CameraNotificationHexByte : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
