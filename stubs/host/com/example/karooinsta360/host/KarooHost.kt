/*
 * Stand-in for the Karoo host program (not rebuilt): under Robolectric it does the Karoo's part
 * and no more. Through the tests' Rig, which sets Bluetooth up as on a Karoo and opens fields as
 * the Karoo does, it saves one camera by hand and attaches the camera stand-in, creates
 * Insta360Extension as the Karoo does, opens every data field with a ViewConfig and an emitter,
 * applies each RemoteViews to a real view and prints the type id and the text it shows; then it
 * taps the recording field and prints the fields again.
 * Run: mvn -q test -Dtest=KarooHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.example.karooinsta360.host

import com.example.karooinsta360.Rig
import com.example.karooinsta360.extension.RecordingControlDataType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KarooHost {
    @Test
    fun run() {
        Rig.reset()
        // The camera saved by hand, as the README describes.
        Rig.save(Rig.camera())
        val extension = Rig.startExtension()
        val fields = extension.types.map { it.typeId to Rig.open(extension, it.typeId) }
        fun print(title: String) {
            Rig.idle(3_000)
            println("== $title")
            fields.forEach { (typeId, field) -> println("$typeId: ${field.text.replace('\n', ' ')}") }
        }
        print("Fields")
        fields.first { it.first == RecordingControlDataType.TYPE_ID }.second.tap()
        print("After a tap on ${RecordingControlDataType.TYPE_ID}")
    }
}
