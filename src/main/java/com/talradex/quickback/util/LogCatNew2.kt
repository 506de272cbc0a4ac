/*
 * Captures GoLog entries by starting a logcat process with -f, so logcat writes
 * GoLog_<yyyyMMdd>.log itself and no reader thread is needed. When the receiver gets
 * SWITCH_LOG_FILE_ACTION, it calls killOldLogcat and then startLogcatProcess, which begins a file
 * for the current date. killOldLogcat destroys the stored process, lists processes with "ps -ef",
 * parses each line into ProcessInfo and kills every logcat process that has the app's uid.
 * logProcess is the only handle kept between restarts.
 */
package com.talradex.quickback.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.util.DateUtils
import app.util.logError
import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.SystemConfigBean
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

/**
 * 通过 logcat -f 进程将 GoLog 日志写入文件
 */
object LogCatNew2 {

    /**
     * ps 输出中的一条进程信息
     * @property[uid] 进程所属用户。
     * @property[pid] 进程身份标识。
     * @property[ppid] 父进程身份标识。
     * @property[name] 进程名。
     */
    data class ProcessInfo(val uid: String = "", val pid: String = "", val ppid: String = "", val name: String = "")

    private val GO_LOG_PATH: String
    private val GO_LOG_DIR: String
    /**
     * startLogcatProcess checks only whether is_upload is "0"; a null config lets it start.
     */
    private var systemConfig: SystemConfigBean? = null

    init {
        GO_LOG_PATH = MyApplication.context.getExternalFilesDir("log")!!.absolutePath
        GO_LOG_DIR = MyApplication.context.getExternalFilesDir("log/logcat")!!.absolutePath
    }

    private var logProcess: Process? = null

    /**
     * 若系统配置中 is_upload 为 "0" 则不启动
     * 清空 logcat 缓冲后，启动 logcat 进程将 GoLog 日志写入 GoLog_日期.log
     * @return Unit
     */
    private fun startLogcatProcess() {
        if (systemConfig?.log_config?.is_upload == "0") return
        //确定日志文件夹属性
        val today = DateUtils.format("yyyyMMdd")
        val cmd = "logcat -c"

        // Clearing the buffer keeps older entries out of the new file.
        Runtime.getRuntime().exec(cmd)
        // "GoLog:V" keeps every priority of the GoLog tag, "*:S" silences all other tags, and "-v
        // time" adds a timestamp to each line.
        val cmdAry =
            mutableListOf<String>("logcat", "-f", "$GO_LOG_DIR/GoLog_$today.log", "-v", "time", "GoLog:V", "*:S")

        logProcess = Runtime.getRuntime().exec(cmdAry.toTypedArray())
    }

    /**
     * 结束当前 logcat 进程，并杀死本应用 uid 下残留的 logcat 进程
     * @return Unit
     */
    private fun killOldLogcat() {
        try {
            // Destroying the stored process comes first; the ps sweep then finds logcat processes
            // that no handle refers to any more.
            logProcess?.destroy()
            val psResult = listProcesses()
            val processes = parseProcesses(psResult)
            processes.forEach {
                Log.e("GoLog", "name:${it.name},uid:${it.uid},pid:${it.pid}")
            }
            killLogcatProcesses(processes);
            // Only reached when nothing threw, so after an exception the old handle stays set.
            logProcess = null
        } catch (e: Exception) {

        }

    }

    /**
     * 在进程列表中查找名称为 name 的进程的 uid
     * @param[allLines] 进程列表
     * @return String? 找到的 uid，找不到时为 null
     */
    private fun findUid(name: String, allLines: MutableList<ProcessInfo>): String? {
        // The first match wins; if the package is absent from the list, the result is null.
        allLines.forEach {
            if (it.name == name) {
                return it.uid
            }
        }
        return null
    }

    /**
     * 将 ps 输出的每一行解析为 ProcessInfo
     * @param[psResult] ps 输出的所有行。
     * @return MutableList<ProcessInfo> 解析后的进程列表
     */
    private fun parseProcesses(psResult: MutableList<String>): MutableList<ProcessInfo> {
        val psResultProcessed = mutableListOf<ProcessInfo>()
        psResult.forEach { psLine ->
            val regex = Regex("\\s+")
            val psLineProcessed = psLine.replace(regex, " ") //将所有的空格转为1个空格
            val psLineAry = psLineProcessed.split(" ")
            val curProcessInfo = ProcessInfo(
                uid = psLineAry[0],
                pid = psLineAry[1],
                ppid = psLineAry[2],
                name = psLineAry[7],
            );
            psResultProcessed.add(curProcessInfo)
        }

        return psResultProcessed
    }

    /**
     * 杀死与本应用 uid 相同的 logcat 进程
     * @param[allLines] 进程列表
     * @return Unit
     */
    private fun killLogcatProcesses(allLines: MutableList<ProcessInfo>) {
        val packageName = MyApplication.context.packageName
        // If appuid is null, no uid string equals it, so nothing is killed.
        val appuid = findUid(packageName, allLines)
        allLines.forEach {
            if (it.uid == appuid && it.name.lowercase(Locale.ROOT) == "logcat") {
                // killProcess only affects processes running under the caller's uid.
                android.os.Process.killProcess(it.pid.toInt())
            }
        }
    }

    /**
     * 执行 ps -ef 并返回输出的所有行
     * @return MutableList<String>
     */
    private fun listProcesses(): MutableList<String> {
        var p: Process? = null
        val pr = mutableListOf<String>()
        try {
            // Output is read to the end; on an error the lines read so far are returned, and
            // finally always destroys the ps process.
            p = Runtime.getRuntime().exec("ps -ef");
            val isr = InputStreamReader(p!!.inputStream)
            val br = BufferedReader(isr)
            var line = br.readLine()
            while (line != null) {
                pr.add(line!!);
                line = br.readLine()
            }

            br.close()
            isr.close()
        } catch (e: Exception) {

        } finally {
            p?.destroy()
        }
        return pr
    }

    private const val SWITCH_LOG_FILE_ACTION = "SWITCH_LOG_FILE_ACTION"
    private val logTaskReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == SWITCH_LOG_FILE_ACTION) {
                logError("GoLogshijian切换日志文件")
                // Killing before starting keeps two logcat processes from writing at once.
                killOldLogcat()
                startLogcatProcess()
            }
        }
    }
}
