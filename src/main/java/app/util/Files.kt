/*
 * Path helpers, plus saving a picture to the album through MediaStore. saveToAlbum inserts a row
 * with the name, MIME type and folder, then copies the file's bytes into the output stream the
 * resolver returns.
 */
package app.util

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** The file extension of a path ("png" for "/a/b.png"). */
fun String.extensionOf(): String = substringAfterLast('/').substringAfterLast('.', "")

/** Whether the album already holds a picture of that name. */
fun String.exists(): Boolean = File(albumDir(), this).exists()

/**
 * This is the shared Pictures folder. exists checks a name directly inside it, not in any
 * subfolder given to saveToAlbum.
 */
private fun albumDir(): File =
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

/** Copies the picture into the album under name; relativePath null = the Pictures folder. */
fun File.saveToAlbum(context: Context, name: String, relativePath: String?) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        // The MIME type comes from the name's extension: "a.jpg" gives image/jpg, and a name with
        // no dot gives image/png.
        put(MediaStore.Images.Media.MIME_TYPE, "image/${name.extensionOf().ifEmpty { "png" }}")
        put(MediaStore.Images.Media.RELATIVE_PATH, relativePath ?: Environment.DIRECTORY_PICTURES)
    }
    // If the insert fails and returns a null uri, nothing is written.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
    context.contentResolver.openOutputStream(uri)?.use { out -> inputStream().use { it.copyTo(out) } }
}
