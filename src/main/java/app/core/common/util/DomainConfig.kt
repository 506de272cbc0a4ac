/*
 * Runs every copy on one daemon thread. Loads therefore happen in call order and never overlap,
 * and the thread does not keep the process alive.
 */
package app.core.common.util

import android.content.Context
import android.util.Log
import app.util.GeoUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * The routing lists (e.g. "china_domain", "china_ip") that the tunnel engine reads from the geo
 * folder (GeoUtils.getGeoPath): load copies the list of that name from the app's assets into the
 * folder, off the main thread, when the assets hold a newer one. Without such an asset the folder
 * keeps what it has.
 */
object DomainConfig {

    private const val TAG = "DomainConfig"
    private val worker = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }

    fun load(context: Context, name: String) {
        // The application context is used so that the queued task holds no activity. The fallback
        // covers a context whose getApplicationContext returns null.
        val app = context.applicationContext ?: context
        worker.execute { copy(app, name) }
    }

    private fun copy(context: Context, name: String) {
        val target = File(GeoUtils.getGeoDir(context), name)
        try {
            val bytes = context.assets.open(name).use { it.readBytes() }
            // The write is skipped when the file already holds exactly these bytes. Any
            // difference, in either direction, replaces the file.
            if (target.exists() && target.readBytes().contentEquals(bytes)) return
            // Writing to a temporary file and then renaming it means a reader sees either the old
            // list or the whole new one. If the rename fails, the file is written in place
            // instead.
            val temp = File(target.parentFile, "$name.tmp")
            temp.writeBytes(bytes)
            if (!temp.renameTo(target)) {
                target.writeBytes(bytes)
                temp.delete()
            }
        } catch (e: IOException) {
            // A missing asset raises FileNotFoundException, which is an IOException. It is only
            // logged, and the existing file is left as it was.
            Log.w(TAG, "list $name not loaded: ${e.message}")
        }
    }
}
