/*
 * Answers two small Activity questions: whether a process with an exact name is in the system's
 * running-process list, and how to launch another instance of some Activity's class.
 */
package app.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent

object ActivityUtil {
    /**
     * 判断指定名称的进程是否在运行
     */
    fun isProcessRunning(context: Context, processName: String): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list, like no matching name, gives false.
        val processInfos = am.runningAppProcesses ?: return false
        processInfos.forEach {
            if (it.processName == processName) {
                return true
            }
        }
        return false
    }

    /**
     * 启动与target同一Class的Activity
     * @param context 上下文
     */
    fun startActivityOfClass(context: Activity, target: Activity) {
        // Only target's runtime class is read, so passing the current activity opens a new copy of
        // the same screen.
        val intent = Intent(context, target::class.java)
        context.startActivity(intent)
    }
}
