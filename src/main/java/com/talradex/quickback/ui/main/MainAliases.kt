package com.talradex.quickback.ui.main

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.ui.main.MainViewModel
import app.util.isServiceRunning
import com.talradex.quickback.model.UpgradeResult

// MainActivity's call forms of shared helpers.

/** Whether a service of that class name is running, as a plain call. */
fun isServiceRunning(context: Context, clsName: String): Boolean = context.isServiceRunning(clsName)

/** The upgrade check's result, as a getter call. */
fun MainViewModel.getUpgradeResult(): MutableLiveData<UpgradeResult?> = upgradeResult
