/*
 * Checks saveToPublic on the file_open channel against Robolectric's shadow ContentResolver, which
 * records each insert, update and delete. A file is written under filesDir, its path, name and
 * kind are sent, and the recorded statements are read back. Bytes copied into a new item are seen
 * only where a stream was registered for that item's URI before the call.
 */
package com.melnozo.zhIM

import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaveToPublicTest {
    private val activity = launch().get()
    private val resolver = shadowOf(activity.contentResolver)

    private fun save(file: File, name: String, kind: String) =
        activity.send(FILES, "saveToPublic", mapOf("path" to file.path, "fileName" to name, "kind" to kind))

    /** The MediaStore item that the next insert into [collection] creates. */
    private fun nextItem(collection: Uri) = Uri.parse("$collection/1")

    @Test
    fun imageWithoutExtensionIsCopiedToPicturesAsJpg() {
        val bytes = ByteArray(64) { it.toByte() }
        val file = File(activity.filesDir, "photo").apply { writeBytes(bytes) }
        val copy = ByteArrayOutputStream()
        // Registered before saving, so the bytes written to the first new image item land in copy.
        resolver.registerOutputStream(nextItem(MediaStore.Images.Media.EXTERNAL_CONTENT_URI), copy)

        assertEquals("相册", save(file, "photo", "image").value)
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        // "photo" has no extension, so the name gains .jpg and the type is image/jpeg.
        assertEquals("photo.jpg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/mms", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(bytes, copy.toByteArray())
        // One update after the copy clears IS_PENDING, so the item becomes visible only once its
        // bytes are complete.
        val published = resolver.updateStatements.single().contentValues
        assertEquals(0, published.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun otherKindsGoToDownloadsWithTheNameCleaned() {
        val file = File(activity.filesDir, "report.txt").apply { writeText("report") }

        // Each of \ / : * ? " < > | becomes an underscore, so "a\b/c" turns into "a_b_c".
        assertEquals("下载", save(file, "a\\b/c:d*e?f\"g<h>i|j.txt", "document").value)
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("a_b_c_d_e_f_g_h_i_j.txt", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download/mms", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun emptyOrMissingFileIsRefused() {
        val empty = File(activity.filesDir, "empty.txt").apply { writeText("") }
        // A zero-byte file and one that does not exist get the same error, and nothing is inserted
        // for either.
        for (file in listOf(empty, File(activity.filesDir, "gone.txt"))) {
            val reply = save(file, file.name, "file")
            assertEquals("SAVE_FILE_FAILED", reply.errorCode)
            assertEquals("文件不存在", reply.errorMessage)
        }
        assertEquals(0, resolver.insertStatements.size)
    }

    @Test
    fun failedCopyRemovesTheNewItem() {
        val file = File(activity.filesDir, "report.txt").apply { writeText("report") }
        val item = nextItem(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        resolver.registerOutputStream(item, object : OutputStream() {
            // Throws on the first byte, so the copy fails after the item has been inserted.
            override fun write(b: Int) = throw IOException("disk full")
        })

        val reply = save(file, file.name, "file")
        assertEquals("SAVE_FILE_FAILED", reply.errorCode)
        assertEquals("disk full", reply.errorMessage)
        // The item inserted before the failed copy is expected to be deleted, and the exception's
        // message becomes the error message.
        assertEquals(item, resolver.deleteStatements.single().uri)
    }
}
