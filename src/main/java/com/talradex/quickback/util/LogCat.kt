/*
 * Copies this app's logcat output into daily files under the external "log/logcat" directory,
 * keeping only lines that contain "GoLog". deploySwitchLogFileTask first loads the system config,
 * then deletes old files, schedules a 15-minute repeating alarm that starts at the next local
 * midnight, registers the receiver for that alarm, and starts capture. Each alarm makes the
 * receiver call stopLogcat and then startLogcat, so the capture thread reopens the file for the
 * current date. isRunning, logThread and logcatProcess are shared by the capture thread, the
 * receiver and outside callers. cancelSwitchLogFileTask removes the alarm and the receiver but
 * does not stop capture.
 */
package com.talradex.quickback.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.AppConfig
import app.util.DateUtils
import app.util.logError
import com.google.gson.Gson
import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.SystemConfigBean
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

object LogCat {

    private val GO_LOG_PATH: String
    private val GO_LOG_DIR: String

    init {
        // getExternalFilesDir can return null, in which case the !! throws on first access to the
        // object.
        GO_LOG_PATH = MyApplication.context.getExternalFilesDir("log")!!.absolutePath
        GO_LOG_DIR = MyApplication.context.getExternalFilesDir("log/logcat")!!.absolutePath
    }

    /**
     * Set to true by startLogcat and cleared by stopLogcat; the capture thread reads it between
     * lines.
     */
    private var isRunning = true
    private var systemConfig: SystemConfigBean? = null

    /**
     * Reads the first DataStore snapshot only; if the key is absent, Gson returns null for the
     * null JSON and systemConfig stays null.
     */
    suspend fun initData() {
        val gson = Gson()
        val configJson = AppConfig.getDataStore2(MyApplication.context)
            .data.map {
                it[stringPreferencesKey("data_store_system_config")]
            }.first()
        systemConfig = gson.fromJson(configJson, SystemConfigBean::class.java)
    }

    private var logThread: Thread? = null
    private var logcatProcess: Process? = null


    /**
     * 启动logcat输出日志到文件
     */
    private fun startLogcat() {
        isRunning = true
        // Only the exact string "0" disables capture; a null config or null fields let it run.
        if (systemConfig?.log_config?.is_upload == "0")
            return
        // logThread is cleared only by stopLogcat, so a restart must call stopLogcat first, as the
        // receiver does.
        if (logThread != null)
            return

        //确定日志文件夹属性
        val tz: TimeZone = TimeZone.getDefault()
        // The non-daylight short zone name becomes part of new file names, as in
        // GoLog_<yyyyMMdd>_<zone>.log.
        val tzShortName = tz.getDisplayName(false, TimeZone.SHORT)

        // kotlin.concurrent.thread starts the thread at once.
        logThread = kotlin.concurrent.thread {
            var logWriter: FileWriter? = null
            var bufferedReader: BufferedReader? = null
            try {
                val pid = android.os.Process.myPid().toString()
                // Clearing the buffer keeps entries logged before this start out of the file.
                Runtime.getRuntime().exec("logcat -c")
                // logcat runs without a shell, so destroy ends it and its output; the GoLog lines are
                // picked below.
                var commandLine: Array<String> = arrayOf("logcat", "*:e", "*:d")


                val logFolder = File(GO_LOG_DIR)
                val today = DateUtils.format("yyyyMMdd")
                var logFile: File? = null
                // The first file whose name contains today's date is reused, so a restart on the
                // same day appends to that file even if the zone name differs; listFiles gives no
                // fixed order.
                val filesArr = logFolder.listFiles()
                if (filesArr != null && filesArr.size > 0) {
                    for (f in filesArr) {
                        if (f.name.contains(today)) {
                            logFile = f
                            break
                        }
                    }
                }

                if (logFile == null) {
                    logFile = File("$GO_LOG_DIR/GoLog_${today}_$tzShortName.log")
                }
                // Stored in the shared field so that stopLogcat can destroy it and unblock
                // readLine.
                logcatProcess = Runtime.getRuntime().exec(commandLine)
                bufferedReader =
                    BufferedReader(InputStreamReader(logcatProcess?.inputStream), 1024)
                var line = bufferedReader.readLine()

                // Append mode keeps what earlier runs on the same day wrote.
                logWriter = FileWriter(logFile, true)
                // isRunning is checked only between lines because readLine blocks; stopLogcat
                // destroys the process to end the stream, and the loop also ends with the stream.
                while (isRunning && line != null) {
                    // The match is a plain substring test, so "GoLog" in either the tag or the
                    // message text qualifies.
                    if (line.contains("GoLog")) {
                        logWriter.append(line).append('\n')
                        // Flushing each line keeps the file current if the process or thread is
                        // killed.
                        logWriter.flush()
                    }
                    line = bufferedReader.readLine()
                }

                bufferedReader.close()
                logWriter.close()
                logError("GoLogshijian callback")
            } catch (e: Exception) {
                bufferedReader?.close()
                logWriter?.close()
            }
        };
    }

    /**
     * The order matters: the flag stops the loop, destroy unblocks readLine, join waits for the
     * files to close, and clearing logThread lets startLogcat run again; the caller blocks during
     * join.
     */
    fun stopLogcat() {
        isRunning = false
        logcatProcess?.destroy()
        logThread?.join()
        logThread = null
    }

    private const val SWITCH_LOG_FILE_ACTION = "SWITCH_LOG_FILE_ACTION"

    private val logTaskReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == SWITCH_LOG_FILE_ACTION) {
                logError("GoLogshijian切换日志文件")
                stopLogcat()
                startLogcat()
            }
        }
    }

    /**
     * 部署切换日志文件的任务：从次日零点起每15分钟重新开始写日志到当天的文件，旧文件自动关闭
     */
    fun deploySwitchLogFileTask() {
        // Blocks the caller until the config is loaded, so deleteExpiredLogs and startLogcat see
        // it.
        runBlocking {
            initData()

        }

        deleteExpiredLogs()


        val intent = Intent(SWITCH_LOG_FILE_ACTION);
        // Request code 0 and the same action must be used in cancelSwitchLogFileTask so that
        // AlarmManager.cancel finds this PendingIntent.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                MyApplication.context, 0, intent, PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            PendingIntent.getBroadcast(MyApplication.context, 0, intent, 0);
        }

        // Called at 14:30, this gives tomorrow 00:00:00 with the current milliseconds kept, and
        // alarms follow every 900000 ms; setRepeating is inexact on API 19 and later.
        val firstTime = Calendar.getInstance().apply {
            add(Calendar.DATE, 1) // add 1 day
            set(Calendar.HOUR_OF_DAY, 0) // set 00:00
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        logError("shijian:" + firstTime.timeInMillis)
        (MyApplication.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setRepeating(
            AlarmManager.RTC_WAKEUP, firstTime.timeInMillis,
            1000 * 60 * 15,
            pendingIntent
        )

        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(
            MyApplication.context, logTaskReceiver, IntentFilter().apply {
                addAction(SWITCH_LOG_FILE_ACTION)
            }, ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Capture starts now, before the first alarm.
        startLogcat()
    }

    fun cancelSwitchLogFileTask() {
        var intent: Intent? = null
        var pendingIntent: PendingIntent? = null
        try {
            // Throws if the receiver is not registered, and the catch then skips the alarm cancel
            // below.
            MyApplication.context.unregisterReceiver(logTaskReceiver)
            intent = Intent(SWITCH_LOG_FILE_ACTION);
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    MyApplication.context, 0, intent, PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                PendingIntent.getBroadcast(MyApplication.context, 0, intent, 0);
            }
            (MyApplication.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)


        } catch (e: Exception) {
            Log.e("GoLog", e.message.toString())
        }
    }

    fun deleteExpiredLogs() {
        // The default is 2 days in seconds (172800); a configured max_save_time of N days gives
        // (N−1)·86400, so N=3 also yields 172800.
        var maxSaveTime = 86400 * 2
        val maxSaveSeconds = systemConfig?.log_config?.max_save_time?.toInt()?.times(86400)
        if (maxSaveSeconds != null) {
            maxSaveTime = maxSaveSeconds - 24 * 3600
        }
        val todaySeconds =
            DateUtils.parse(
                DateUtils.today() + " 00:00:00",
                "yyyy/MM/dd HH:mm:ss"
            )
        val logGoDir = File(GO_LOG_DIR)
        val files = logGoDir.listFiles()
        if (files != null && files.size > 0) {
            files.forEach {
                // Characters 6–13 follow the six-character "GoLog_" prefix and hold yyyyMMdd; a
                // name shorter than 14 characters throws.
                val ft = it.name.substring(6, 14)
                val parseTime = DateUtils.parse(
                    ft + " 00:00:00",
                    "yyyyMMdd HH:mm:ss"
                )
                // maxSaveTime is turned into milliseconds; with N=3, a file dated three days
                // before today is deleted, while one dated two days before is kept because the
                // test is strict.
                if (todaySeconds - maxSaveTime * 1000L > parseTime) {
                    it.delete()
                }
            }
        }

    }
}
