/*
 * Captures logcat lines tagged GoLog and the process's stdout and stderr into per-day files under
 * the external log folder, prunes old files, and zips and uploads that folder. initLogFiles should
 * run first: it loads systemConfig, which gates capture and sets how long files are kept, creates
 * today's files and sends stdout and stderr to the ApLog file that log writes to. startLog and
 * stopLogcat share logThread and logcatProcess, and the receiver pairs them to move capture to the
 * current day's file. uploadLogFile prunes, zips the whole log folder and sends it in two server
 * calls.
 */
package com.talradex.quickback.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.AppConfig
import app.api.ApiService
import app.base.launchSafely
import app.util.DateUtils
import app.util.logError
import app.util.showToast
import com.google.gson.Gson
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.SystemConfigBean
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.PrintStream
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

object LogCatNew {
    /**
     * Resolved once, on first use of the object; logDir is the parent folder that upload zips, so
     * the logcat, logapp and logvpn folders all go into the archive.
     */
    private val logDir = MyApplication.context.getExternalFilesDir("log")!!.absolutePath
    private val logcatDir = MyApplication.context.getExternalFilesDir("log/logcat")!!.absolutePath
    private val appLogDir = MyApplication.context.getExternalFilesDir("log/logapp")!!.absolutePath
    private var logcatProcess: Process? = null
    private var logThread: Thread? = null
    private var currentLogFile: File? = null
    /**
     * Left null when the stored key is absent; startLog then still captures and deleteExpiredFiles
     * falls back to its two-day window.
     */
    var systemConfig: SystemConfigBean? = null

    suspend fun initData() {
        val gson = Gson()
        systemConfig = gson.fromJson(
            AppConfig.getDataStore2(MyApplication.context).data.map { it[stringPreferencesKey("data_store_system_config")] }
                .first(),
            SystemConfigBean::class.java
        )
    }

    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Stopping first joins the old thread and clears logThread, so startLog does not see
            // capture as running and reopens the GoLog file for the current date.
            if (SWITCH_LOG_FILE_ACTION == intent?.action) {
                logError("GoLogshijian切换日志文件")
                stopLogcat()
                startLog()
            }
        }
    }

    fun initLogFiles() {
        // Blocks the calling thread until the config is read, so cleanAllLogs below already uses
        // the configured retention.
        runBlocking {
            initData()
        }
        cleanAllLogs()
        val mTimeS = DateUtils.format("yyyyMMdd")
        val commandFile = File("$logcatDir/GoLog_$mTimeS.log")
        if (!commandFile.exists()) {
            commandFile.createNewFile()
        }

        val activityFile = File("$appLogDir/ApLog_$mTimeS.log")
        if (!activityFile.exists()) {
            activityFile.createNewFile()
        }

        // Stays null until this runs, so getLogFile returns null before then.
        currentLogFile = commandFile

        // This redirects stdout and stderr in append mode, so log's println lines land in
        // today's ApLog file.
        System.setOut(PrintStream(FileOutputStream(activityFile, true)))
        System.setErr(PrintStream(FileOutputStream(activityFile, true)))
    }

    fun getLogFile(): File? {
        return currentLogFile
    }

    /** The object under the name SplashActivity reaches it by. */
    val instance: LogCatNew get() = this

    fun startLog() {
        if (systemConfig?.log_config?.is_upload == "0") {
            return
        }

        // A live logThread means capture is running, which prevents a second logcat; a capture
        // that failed to start or ended may start again.
        val isRunning = logThread?.isAlive == true
        if (isRunning) return

        TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
        logThread = thread {
            try {
                // The date is taken once here, so lines keep going to this day's file until
                // capture is restarted.
                val mTimeS = DateUtils.format("yyyyMMdd")
                // Clearing the buffer first keeps the new logcat from copying entries already read
                // in an earlier run.
                Runtime.getRuntime().exec("logcat -c")
                // logcat runs without a shell, so destroy ends it; its GoLog lines are appended here.
                val logProcess: Process = Runtime.getRuntime().exec(arrayOf("logcat"))
                logcatProcess = logProcess
                // Append mode keeps lines from earlier runs on the same day; each match is flushed
                // at once so lines already read are on disk when the process is destroyed.
                FileWriter("$logcatDir/GoLog_$mTimeS.log", true).use { file ->
                    logProcess.inputStream.bufferedReader().forEachLine { if (it.contains("GoLog")) file.append(it).append('\n').flush() }
                }
            } catch (e: Exception) {
                logError("GoLog capture failed: ${e.message}")
            }
        }
    }

    fun stopLogcat() {
        logcatProcess?.destroy() // 终止日志记录进程
        // destroy must come first: it ends the logcat output so forEachLine returns, otherwise
        // join would wait for a thread that never finishes.
        logThread?.join()
        logThread = null // 标记线程为未运行状态
    }

    fun uploadLogFile(context: BaseActivity) {
        launchSafely(
            {
                withContext(Dispatchers.Main) {
                    context.showLoading("上传中")
                }
                cleanAllLogs() // 上传前主动删除过期备份日志文件
                var zipPath = MyApplication.context.getExternalFilesDir("zip")!!.absolutePath
                var logPath = logDir
                // The archive path is reused and FileOutputStream truncates it, so each upload
                // sends only the folder's current contents.
                zipDirectory(logPath, "$zipPath/aa.zip")
                val file = File("$zipPath/aa.zip")
                val requestBody: RequestBody = RequestBody.create("text/plain".toMediaTypeOrNull(), file)
                val body = MultipartBody.Part.createFormData("file", file.name, requestBody)
                // The first call stores the zip and returns its file_path; the second reports that
                // path, which is null if the response had no data.
                val response = ApiService.getInstance().uploadFile(body)
                val fData = mapOf("path" to response.data?.file_path)
                ApiService.getInstance().uploadAppLogs(fData)
                withContext(Dispatchers.Main) {
                    showToast(context.resources.getString(R.string.my_upload_hint))
                    context.hideLoading()
                }
            },
            onError = {
                withContext(Dispatchers.Main) {
                    // The loading indicator is hidden on failure as well as on success.
                    context.hideLoading()
                }
                logError("upload_file:${it.message}")
            }
        )
    }

    fun log(content: String) {
        // Lands in today's ApLog file only after initLogFiles has redirected System.out.
        println("${DateUtils.format("yyyy-MM-dd HH:mm:ss")} $content")
    }

    private fun zipDirectory(sourceDirPath: String, zipFilePath: String) {
        val zipFile = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFilePath)))
        val folder = File(sourceDirPath)
        // An empty prefix makes the source folder's own name the root of every entry, for example
        // log/logcat/GoLog_yyyyMMdd.log.
        addToZip(folder, "", zipFile)
        zipFile.close()
    }

    private fun addToZip(file: File, path: String, zipFile: ZipOutputStream) {
        val fullPath =
            if (path.isNotEmpty()) "$path/${file.name}" else file.name
        // Folders add no entry of their own, so an empty folder does not appear in the archive.
        if (file.isDirectory) {
            val files = file.listFiles()
            files?.forEach { addToZip(it, fullPath, zipFile) }
        } else {
            val buffer = ByteArray(1024)
            val inputStream = BufferedInputStream(FileInputStream(file))
            // putNextEntry closes the previous entry, so entries are not closed explicitly here.
            zipFile.putNextEntry(ZipEntry(fullPath))

            var length: Int
            // read returns -1 only at end of file, which ends the loop.
            while (inputStream.read(buffer).also { length = it } >= 0) {
                zipFile.write(buffer, 0, length)
            }

            inputStream.close()
        }
    }

    private fun cleanAllLogs() {
        deleteExpiredFiles(logcatDir)
        deleteExpiredFiles(appLogDir)
        val logVpnDir =
            MyApplication.context.getExternalFilesDir("log/logvpn")!!.absolutePath
        deleteExpiredFiles(logVpnDir)
    }

    private fun deleteExpiredFiles(directoryPath: String) {
        // max_save_time is a day count turned into seconds; a non-numeric value makes toInt throw.
        val second = systemConfig?.log_config?.max_save_time?.toInt()?.times(24 * 60 * 60)

        // One day is taken off because the cut counts back from today's midnight: max_save_time 3
        // gives 259200 - 86400 = 172800 s, so a file dated two days back sits exactly on the cut
        // and stays under the strict test, keeping today and the two days before; without config
        // the two-day default keeps the same three days.
        val expectTime =
            if (second != null) second - 24 * 60 * 60 else 24 * 60 * 60 * 2  // 默认：前天到现在的时间

        val nowT =
            DateUtils.parse(
                DateUtils.today() + " 00:00:00",
                "yyyy/MM/dd HH:mm:ss"
            )
        val directory = File(directoryPath)
        val files = directory.listFiles()
        if (files != null && files.isNotEmpty()) {
            for (file in files) {
                // Characters 6 to 13 are the yyyyMMdd after the six-character GoLog_ or ApLog_
                // prefix; a name shorter than 14 characters makes substring throw.
                val fileNameTime = file.name.substring(6, 14)
                val logTime =
                    DateUtils.parse("$fileNameTime 00:00:00", "yyyyMMdd HH:mm:ss")
                // expectTime is in seconds, so it is scaled by 1000 to match nowT and logTime.
                if (nowT - expectTime * 1000L > logTime
                ) {
                    file.delete()
                }
            }
        }
    }

    private val SWITCH_LOG_FILE_ACTION = "SWITCH_LOG_FILE_ACTION"
}
