/*
 * Shows a loading indicator and builds a JSON array of name and feature_code objects from the
 * activity's launcher apps. It passes that array to the view model's compareApps, then launches a
 * coroutine that stores the authorized flag.
 */
package com.talradex.quickback.ui.home

import app.base.launch
import app.util.getLauncherApps
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * 收集桌面应用的名称与特征码并提交预判，随后记录为已授权。
 */
internal class PreJudgeSubmitAction(
    private val fragment: NavHostFragment
) : () -> Unit {
    override fun invoke() {
        fragment.getMainActivity()?.showLoading("")
        val res = JsonArray()
        // When getMainActivity returns null, no entries are added, and compareApps receives an
        // empty array.
        fragment.getMainActivity()?.let { activity ->
            activity.getLauncherApps().forEach { (name, featCode) ->
                val obj = JsonObject()
                obj.addProperty("name", name)
                obj.addProperty("feature_code", featCode)
                res.add(obj)
            }
        }
        fragment.viewModel.compareApps(res)
        launch { preJudgeSaveCoroutine() }
    }
}
