/*
 * Runs the app's main screen. On creation it starts an upgrade check, loads two domain lists,
 * marks the VPN as running if the ":bg" process exists, and puts the speeder fragment, hidden,
 * under the home fragment in one container. Upgrade data reaches showUpgradeDialog from two
 * sources. One is the view model's upgradeResult, which onUpgradeResult also saves to the
 * DataStore. The other, when the device is offline at start, is those saved values. Back presses
 * pop the fragment back stack, and once it is empty they send the user to the launcher instead of
 * finishing.
 */
package com.talradex.quickback.ui.main

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.Observer
import app.config.AppConfig
import app.base.launchTask
import app.ui.BottomDialog
import app.share.UmengShare
import app.ui.main.MainViewModel
import app.util.ActivityUtil
import app.core.common.util.DomainConfig
import app.core.common.util.NetworkUtil
import app.util.getAppVersionName
import app.util.isServiceRunning
import app.util.showToast
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.UpgradeResult
import com.talradex.quickback.service.UpdateService
import com.talradex.quickback.ui.home.NavHostFragment
import com.talradex.quickback.ui.speeder.SpeederFragment
import app.event.ToggleVpnEvent
import androidx.lifecycle.lifecycleScope
import androidx.fragment.app.FragmentManager
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import me.jessyan.autosize.AutoSizeCompat

class MainActivity : BaseVmActivity<MainViewModel>() {

    val nameSet: MutableSet<String> = LinkedHashSet()
    val nameSetList: MutableList<Set<String>> = ArrayList()
    /**
     * A StateFlow always holds a value, so collectors first receive this empty list.
     */
    val appListFlow: MutableStateFlow<List<AppBean>> = MutableStateFlow(ArrayList())
    private val otherAppListFlow: MutableStateFlow<List<AppBean>> = MutableStateFlow(ArrayList())

    /** The speeder screen: added hidden under the home, shown over it for a speed toggle. */
    val speederFragment = SpeederFragment()

    /** Shows the speeder (back returns to the home) and toggles the speed-up there, once this screen is in front. */
    fun showSpeeder() {
        // The block suspends until the activity is resumed, so the fragment transactions below
        // never run while it is stopped.
        lifecycleScope.launchWhenResumed {
            // The pickers were opened from the grid or the app index over the home: those go first.
            supportFragmentManager.popBackStackImmediate("QuickIntoFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // An inclusive pop removes the named entry and everything above it. If no entry has
            // that name, nothing is popped.
            supportFragmentManager.popBackStackImmediate("IndexFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // Checking isHidden keeps a second "speeder" back stack entry from being pushed when
            // the speeder is already showing.
            if (speederFragment.isHidden) {
                // first throws if no NavHostFragment is added, so this relies on onCreate having
                // added one.
                supportFragmentManager.beginTransaction().show(speederFragment)
                    .hide(supportFragmentManager.fragments.first { it is NavHostFragment }).addToBackStack("speeder").commit()
                // This forces the show and hide to take effect before the toggle event is posted.
                supportFragmentManager.executePendingTransactions()
            }
            // The event is posted on every call, whether or not the speeder was already visible.
            EventBus.getDefault().post(ToggleVpnEvent())
        }
    }

    override fun getViewModelClass(): Class<MainViewModel> = MainViewModel::class.java


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //检测版本升级
        viewModel.checkUpgrade()

        //初始友盟组件
        if (!UmengShare.isInit()) {
            UmengShare.initUmeng()
        }

        DomainConfig.load(this, "china_domain")
        DomainConfig.load(this, "china_ip")

        // The process name is the package name plus ":bg", for example com.talradex.quickback:bg.
        if (ActivityUtil.isProcessRunning(this, "${packageName}:bg")) {
            NavHostFragment.setVpnRunning(true)
        }

        // 无网络时使用本地保存的升级信息
        if(!NetworkUtil.isNetworkConnected(MyApplication.getContext())){
            // Each read takes the current snapshot through first(), and a missing key yields "" or
            // 0. With nothing saved yet, latestVersion is "", isNewerVersion returns false and no
            // dialog appears.
            launchTask({
                val latestVersion = AppConfig.getDataStore(MyApplication.getContext()).data
                    .map { it[stringPreferencesKey("data_store_latest_version")] ?: "" }
                    .first()
                val upgradeUrl = AppConfig.getDataStore(MyApplication.getContext()).data
                    .map { it[stringPreferencesKey("data_store_upgrade_url")] ?: "" }
                    .first()
                val isForce = AppConfig.getDataStore(MyApplication.getContext()).data
                    .map { it[intPreferencesKey("data_store_is_force")] ?: 0 }
                    .first()
                val isPrivacy = AppConfig.getDataStore(MyApplication.getContext()).data
                    .map { it[stringPreferencesKey("data_store_privacy_upgrade")] ?: "" }
                    .first()

                // No tips are passed on this path, so the message keeps its layout text, centered.
                showUpgradeDialog(latestVersion,upgradeUrl,isForce,isPrivacy)
            })
        }

        viewModel.upgradeResult.observe(this, Observer<UpgradeResult?> { upgradeResult->
            onUpgradeResult(upgradeResult)
        })

        //导航控制器
        val navHostFragment = NavHostFragment()
        // Both fragments share one container. findFragmentById returns the most recently added
        // one, which is the NavHostFragment, not the speeder.
        supportFragmentManager.beginTransaction()
            .add(R.id.data_container, speederFragment).hide(speederFragment)
            .add(R.id.data_container, navHostFragment)
            .commit()



    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * 截获回退事件
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // popBackStack is asynchronous. Returning true consumes the key either way.
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
                return true
            } else { // 模拟点击Home键的功能
                // This opens the launcher, so the activity goes to the background instead of being
                // finished.
                val activityIntent = Intent(Intent.ACTION_MAIN)
                activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activityIntent.addCategory(Intent.CATEGORY_HOME)
                startActivity(activityIntent)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }


    /**
     * Fragment返回Result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The share handler gets the result only when data is non-null. The container fragment
        // below gets it even when data is null.
        data?.let {
            UmengShare.handleActivityResult(
                this,
                requestCode,
                resultCode,
                data
            )
        }

        supportFragmentManager.findFragmentById(R.id.data_container)?.onActivityResult(
            requestCode,
            resultCode,
            data
        )
    }

    /**
     * 比较版本号
     */
    private fun isNewerVersion(latestVersion: String, currentVersion: String): Boolean {
        // An empty version, such as the default from an empty DataStore, never counts as newer.
        if (latestVersion == "") return false
        // Compared part by part as numbers, so 1.10.0 is newer than 1.9.0; a missing part counts as 0.
        val latest = latestVersion.split(".").map { it.toIntOrNull() ?: 0 }
        val current = currentVersion.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(latest.size, current.size)) {
            // Example: "1.2" against "1.2.0" pads to 1,2,0 against 1,2,0, so every difference is 0
            // and the result is false.
            val diff = latest.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
            // The first differing part decides. "2.1" against "2.0.9" returns true at index 1.
            if (diff != 0) return diff > 0
        }
        return false
    }

    /**
     * 弹出版本升级对话框
     */
    private fun showUpgradeDialog(latestVersion: String?,upgradeUrl: String,isForce: Int,isPrivacy: String,upgradeTips: String? = null) {
        // A null or not newer latestVersion skips the whole method, including the save at the end.
        if (latestVersion != null && isNewerVersion(latestVersion,getAppVersionName(MyApplication.getContext()))) { // 需要升级
            // Resets the width-based density scaling of this activity's resources before the
            // layout is inflated.
            AutoSizeCompat.autoConvertDensity(super.getResources(), 720f, true)
            val parent = LayoutInflater.from(this).inflate(R.layout.layout_upgrade, null)
            val bottomDialog = BottomDialog()
            bottomDialog.setStyle(R.style.AlertDialogTheme)
            bottomDialog.setContentView(parent)
            // Only isForce 0 lets the user dismiss the dialog. Any other value makes it
            // non-cancelable.
            bottomDialog.setCancelable(isForce == 0)
            if (!upgradeTips.isNullOrEmpty()) {
                bottomDialog.setText(R.id.upgrade_msg, upgradeTips)
            } else {
                bottomDialog.setTextGravity(R.id.upgrade_msg, Gravity.CENTER)
            }
            // The listener never dismisses the dialog, so a forced dialog stays up while the
            // download runs.
            bottomDialog.setClickListener(R.id.upgrade) {
                if(!NetworkUtil.isNetworkConnected(MyApplication.getContext())){
                    val tips = bottomDialog.getResources().getString(R.string.toast_net_err)
                    showToast(tips)
                    return@setClickListener
                }

                // The check matches the service by this class name string, so renaming
                // UpdateService would make it always false.
                var isserviceok = MyApplication.getContext().isServiceRunning(
                    "com.talradex.quickback.service.UpdateService"
                )
                if (isserviceok) {
                    val tips = bottomDialog.getResources().getString(R.string.toast_downloading)
                    showToast(tips)
                    return@setClickListener
                }
                // The download URL is passed under the "url" extra.
                val intent = Intent(this, UpdateService::class.java)
                intent.putExtra("url", upgradeUrl)
                startService(intent)
            }
            bottomDialog.show(supportFragmentManager)

            // isPrivacy is saved only when the dialog is shown. The offline path in onCreate reads
            // it back under the same key.
            launchTask({
                AppConfig.getDataStore(MyApplication.getContext()).edit {
                    it[stringPreferencesKey("data_store_privacy_upgrade")] = isPrivacy
                }
            })
        }
    }

    /**
     * A null result is ignored: nothing is saved and no dialog is shown.
     */
    private fun onUpgradeResult(result: UpgradeResult?) {
        if (result != null) {
            // Three separate edits write the version, force flag and URL under the keys the
            // offline path in onCreate reads.
            launchTask({
                AppConfig.getDataStore(MyApplication.getContext()).edit {
                    it[stringPreferencesKey("data_store_latest_version")] = result.version
                }
                AppConfig.getDataStore(MyApplication.getContext()).edit {
                    it[intPreferencesKey("data_store_is_force")] = result.is_force
                }
                AppConfig.getDataStore(MyApplication.getContext()).edit {
                    it[stringPreferencesKey("data_store_upgrade_url")] = result.url
                }
            })
            // is_warning is passed as isPrivacy and detail as the message text. The dialog call
            // sits outside the launched task.
            showUpgradeDialog(result.version,result.url,result.is_force,result.is_warning,result.detail)
        }
    }
}
