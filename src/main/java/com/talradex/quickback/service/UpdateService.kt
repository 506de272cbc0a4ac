package com.talradex.quickback.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.FileProvider
import app.net.RetrofitClient
import app.util.logError
import app.util.showToast
import com.talradex.quickback.R
import okhttp3.Request
import java.io.File

/**
 * Downloads the upgrade package from the "url" extra into the app's files folder and then opens the
 * system installer on it. MainActivity starts it from the upgrade dialog and checks by class name
 * whether a download is already running. One download runs at a time; the service stops itself when
 * it is done.
 */
class UpdateService : Service() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var downloading = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra("url")
        if (url.isNullOrEmpty() || downloading) {
            if (!downloading) stopSelf(startId)
            return START_NOT_STICKY
        }
        downloading = true
        showToast(getString(R.string.update_downloading))
        Thread {
            val file = try {
                download(url)
            } catch (e: Exception) {
                logError("UpdateService download failed: ${e.message}")
                null
            }
            mainHandler.post {
                downloading = false
                if (file != null) {
                    showToast(getString(R.string.update_done))
                    install(file)
                } else {
                    showToast(getString(R.string.update_failed))
                }
                stopSelf()
            }
        }.start()
        return START_NOT_STICKY
    }

    /** The package is written to a temporary file first, so a broken download never looks complete. */
    private fun download(url: String): File {
        val dir = File(getExternalFilesDir(null) ?: filesDir, "update").apply { mkdirs() }
        val target = File(dir, "update.apk")
        val part = File(dir, "update.apk.part")
        RetrofitClient.plainClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            val body = response.body ?: throw IllegalStateException("empty body")
            part.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
        }
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) throw IllegalStateException("cannot keep ${target.path}")
        return target
    }

    private fun install(file: File) {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        } catch (e: Exception) {
            logError("UpdateService install failed: ${e.message}")
        }
    }
}
