/*
 * Lets the user pick apps from the packages passed in the intent, restores and saves that choice
 * in a DataStore string-set preference, and hands the filtered packages back over EventBus.
 * onCreate reads "packList" and "maxNum", fills the grid adapter and registers two LiveData
 * observers. The speed button saves the selection and calls fetchUserInfo. The userLiveData result
 * either asks bindDevices for an auth code or finishes at once. A devicesLiveData result stores
 * the returned id and then finishes the same way. Both finishing paths overwrite each package's
 * apps in the shared packList before posting it.
 */
package com.talradex.quickback.ui.addapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addapp.AddAppViewModel
import app.addapp.AppSelectAdapter
import app.base.launch
import app.config.AppConfig
import app.event.PackListEvent
import app.widget.select.SelectMode
import app.widget.select.SelectTouchListener
import app.util.showConfirmDialog
import app.util.showToast
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.AppX
import com.talradex.quickback.model.PackageX
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.buyservice.BuyServiceActivity
import com.talradex.quickback.ui.searchservice.SearchServiceActivity
import com.talradex.quickback.ui.speeder.SpeederFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.Serializable

class AddAppActivity: BaseVmActivity<AddAppViewModel>() {
    /**
     * Packages from the "packList" extra. Each package's apps list is replaced in place by its
     * selected subset before a PackListEvent is posted.
     */
    private var packList: MutableList<PackageX>? = null
    private var apps: MutableList<AppX>? = null
    /**
     * Taken from the "maxNum" extra, 0 when absent, and given to the adapter and the search
     * screen.
     */
    private var maxNum: Int = 0
    /**
     * Tags the BuyServiceActivity launch so onActivityResult can recognise its result.
     */
    private val requestCode = 1
    private val adapter by lazy {
        AppSelectAdapter()
    }

    private lateinit var touchListener: SelectTouchListener

    override fun getViewModelClass() = AddAppViewModel::class.java

    private fun onSpeedButtonClick(v: View) {
        val user = User.getUser()
        // The double-bang throws if expired_time is null. A value of exactly 0 takes the
        // purchase-dialog branch.
        val expired_time = user.expired_time!!
        if (expired_time==0L){
            showConfirmDialog(supportFragmentManager, resources.getString(R.string.speed_err2), "确定"){type->
                if (type==0){
                    // A dialog result of 0 closes without navigating. Any other value opens the
                    // purchase screen with the same packList.
                    return@showConfirmDialog
                }
                val intent = Intent(this, BuyServiceActivity::class.java)
                intent.putExtra("packList", packList as Serializable)
                startActivityForResult(intent, requestCode)
            }
        }else{
            // Saving runs asynchronously, so the checks below do not wait for it.
            launch {
                val stringSet = mutableSetOf<String>()
                adapter.getSelectedIds().forEach {
                    // Ids are stored as strings because the preference is a string set. onCreate
                    // parses them back with toInt.
                    stringSet.add(it.toString())
                }
                AppConfig.getDataStore2(MyApplication.instance).edit {
                    it[stringSetPreferencesKey("data_store_record_select_speed_app")] = stringSet
                }
            }
            var selected = adapter.getSelectedIds()
            // An empty selection is rejected only when SpeederFragment.flags.isRunning is false.
            if (selected.isEmpty() && !SpeederFragment.flags.isRunning){
                showToast("请至少选择一个应用")
                return
            }
            //先取下个人信息，看下是否已经绑认证码
            viewModel.fetchUserInfo()
        }
    }

    private fun onAuthCodeResult(deviceId: Any?){
        if (deviceId!=null){
            // The value is parsed as JSON text. optString yields an empty string when "id" is
            // missing. A null value does nothing.
            val jsonObject = JSONObject(deviceId.toString())
            val authCodeId = jsonObject.optString("id")
            //设置认证码
            launch {
                val user = User.getUser()
                user.authCodeId=authCodeId
                User.setUser(user)
            }
            packList?.forEach {
                // Keeps only apps whose id is selected. For example, apps with ids [1, 2, 3] and
                // selection {2} leave just [2].
                it.apps = it.apps.filter {
                    adapter.getSelectedIds().contains(it.id)
                } as MutableList<AppX>
            }
            EventBus.getDefault().post(PackListEvent(packList))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 2 from the purchase screen closes this activity as well.
        if (requestCode==this.requestCode && resultCode==2){
            finish()
        }
    }

    private fun onUserChanged(user: User){
        // A null or "0" authCodeId counts as unbound. The bindDevices result then arrives in
        // onAuthCodeResult through devicesLiveData.
        if (user.authCodeId == null || user.authCodeId=="0"){
            viewModel.bindDevices()
        }else{
            launch {
                User.setUser(user)
            }
            packList?.forEach {
                it.apps = it.apps.filter {
                    adapter.getSelectedIds().contains(it.id)
                } as MutableList<AppX>
            }
            EventBus.getDefault().post(PackListEvent(packList))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_app)
        launch {
            // Reads the first emitted preferences snapshot and treats a missing key as an empty
            // set. The restored ids go into the adapter's selection set.
            val selectedSet = AppConfig.getDataStore2(MyApplication.instance)
                .data
                .map { preferences ->
                    preferences[stringSetPreferencesKey("data_store_record_select_speed_app")]
                }.first() ?: emptySet()
            selectedSet.forEach {
                adapter.getSelectedIds().add(it.toInt())
            }
            // The count label must be updated on the main thread, because the coroutine may have
            // read the preference off it.
            withContext(Dispatchers.Main){
                findViewById<TextView>(R.id.tv_can_num).text = "${adapter.getSelectedIds().size}"
            }
        }
        packList = intent?.getSerializableExtra("packList") as MutableList<PackageX>
        maxNum = intent?.getIntExtra("maxNum", 0) ?: 0
        initRecyclerView()
        initListeners()

        // Flattens apps across all packages and keeps the first occurrence of each id. An app with
        // id 5 in two packages is listed once.
        apps = packList?.flatMap { it.apps }?.distinctBy { it.id } as MutableList<AppX>
        adapter.setData(apps, maxNum)
        findViewById<TextView>(R.id.tv_app_sum).text = "${apps?.size}款应用"
        findViewById<TextView>(R.id.tv_max_num).text = "${maxNum}"

        // Observers are registered after the adapter has data, so the callbacks can filter against
        // the current selection.
        viewModel.devicesLiveData.observe(this, this::onAuthCodeResult)
        viewModel.userLiveData.observe(this, this::onUserChanged)
    }

    /**
     * Opens search with the same packList and maxNum, without a transition animation.
     */
    private fun openSearch(v: View){
        val intent = Intent(this, SearchServiceActivity::class.java)
        intent.putExtra("packList", packList as Serializable)
        intent.putExtra("maxNum", maxNum)
        startActivity(intent)
        overridePendingTransition(0,0)
    }

    private fun initListeners() {
        adapter.setOnItemLongClickListener {
            // A long press starts drag selection from the pressed item. The listener is in RANGE
            // mode, so dragging selects a span.
            touchListener.setDragEnabled(true, it)
        }
        adapter.setOnItemClickListener {
            // Each click refreshes the selected-count label from the adapter's selection set.
            findViewById<TextView>(R.id.tv_can_num).text = "${adapter.getSelectedIds().size}"
        }
        findViewById<Button>(R.id.bt_goto_speed).setOnClickListener(::onSpeedButtonClick)
        findViewById<EditText>(R.id.et_search).setOnClickListener(::openSearch)
    }

    /**
     * 初始化RecyclerView，设置布局管理器、适配器和触摸监听器
     */
    private fun initRecyclerView() {
        // touchListener must be created here before initListeners runs, since the long-press
        // handler uses it.
        touchListener =
            SelectTouchListener.create(this, adapter) {
                setMode(SelectMode.RANGE)
            }
        this.findViewById<RecyclerView>(R.id.rv_app_list).apply {
            // A vertical grid with 4 columns.
            layoutManager = GridLayoutManager(MyApplication.instance, 4, GridLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            adapter = this@AddAppActivity.adapter
            addOnItemTouchListener(touchListener)
        }
        // The button's look is set from the running state only once, when the activity is created.
        if (SpeederFragment.flags.isRunning){
            findViewById<Button>(R.id.bt_goto_speed).apply {
                setBackgroundResource(R.drawable.bg_stopspeed)
                text = resources.getString(R.string.stopspeeding)
            }
        }else{
            findViewById<Button>(R.id.bt_goto_speed).apply {
                setBackgroundResource(R.drawable.bg_startspeed)
                text = resources.getString(R.string.startspeeding)
            }
        }
    }
}
