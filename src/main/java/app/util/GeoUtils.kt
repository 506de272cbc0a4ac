/*
 * Gives the geo folder under the app's files directory. Each call creates the folder if it is
 * missing; mkdirs does nothing when it already exists.
 */
package app.util

import android.content.Context
import java.io.File

/**
 * Where the tunnel engine finds its routing data (the domain and address lists that
 * app.core.common.util.DomainConfig puts there): a folder in the app's files.
 */
object GeoUtils {

    fun getGeoDir(context: Context): File = File(context.filesDir, "geo").also { it.mkdirs() }

    fun getGeoPath(context: Context): String = getGeoDir(context).absolutePath
}
