/*
 * Answers whether the active network is connected right now, using ConnectivityManager.
 */
package app.core.common.util

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device has a network connection now (needs ACCESS_NETWORK_STATE). */
object NetworkUtil {

    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context?): Boolean {
        // A null context, or a service that is not a ConnectivityManager, returns false.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // activeNetworkInfo is null when there is no default network, and that case also gives
        // false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
