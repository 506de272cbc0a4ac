/*
 * Lets the user search the apps of the packages passed in by intent, select apps and start
 * acceleration. onCreate loads saved search terms from DataStore, reads the packages, the limit
 * and the preselected ids from the intent, then builds the views; search filters the deduplicated
 * app list into searchResults for the grid adapter. Starting goes through the view model:
 * onGotoSpeedClick asks for user info, onUserChanged either finishes or calls bindDevices, and
 * onAuthCodeChanged stores the auth code id. Both finishing paths keep only the selected apps in
 * every package, post a PackageListEvent and close the detail and add-app screens along with this
 * one.
 */
package com.talradex.quickback.ui.searchservice

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.addapp.AppSelectAdapter
import app.base.launch
import app.event.PackageListEvent
import app.search.SearchServiceViewModel
import app.util.ActivityStack
import app.util.setActionModeCallback
import app.util.showConfirmDialog
import app.util.showToast
import app.style.TextStyleUtils
import app.widget.select.SelectMode
import app.widget.select.SelectTouchListener
import com.google.android.material.internal.FlowLayout
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.AppX
import com.talradex.quickback.model.PackageX
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.addapp.AddAppServiceActivity
import com.talradex.quickback.ui.my.BuyAuthTimeActivity
import com.talradex.quickback.ui.servicedetail.PackageDetailActivity
import com.talradex.quickback.ui.speeder.SpeederFragment
import com.talradex.quickback.widget.MediumBoldTextView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import kotlin.reflect.KClass

class SearchServiceActivity : BaseVmActivity<SearchServiceViewModel>() {

    /**
     * Union of all packages' apps with one entry per id, so an app listed in two packages appears
     * once in search results.
     */
    private var allApps: List<AppX>? = null
    /**
     * Ids of the selected apps; the same set is given to the adapter in initView, and the
     * finishing paths keep only apps whose id is in it.
     */
    private lateinit var selectedSet: MutableSet<Int>
    /**
     * Selection limit from the intent; shown in tv_max_num and passed to the adapter with each
     * data set.
     */
    private var maxNum = 0
    private var packages: List<PackageX>? = null
    private lateinit var touchListener: SelectTouchListener
    /**
     * Saved search terms; starts as what onCreate read from DataStore and is replaced by each new
     * search.
     */
    private var searchHistory: Set<String>? = null

    /**
     * Reused for every search: cleared first, then filled and handed to the adapter, so the
     * adapter is always given this same list.
     */
    private val searchResults = mutableListOf<AppX>()

    override fun getViewModelClass() = SearchServiceViewModel::class.java

    /**
     * Passing 0 for both animations closes the screen without a transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
    private val adapter by lazy {
        AppSelectAdapter()
    }
    /**
     * Compared with the request code in onActivityResult; a result code of 2 for it closes both
     * this screen and AddAppServiceActivity.
     */
    private val requestCode = 1
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (reqCode == requestCode) {
            if (resultCode == 2) {
                ActivityStack.getInstance().finishActivity(AddAppServiceActivity::class.java)
                finish()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_service)
        // Load the stored search history
        kotlinx.coroutines.runBlocking {
            val key = "data_store_search_history_record"
            val type: KClass<*> = Set::class
            val history = when (type) {
                Int::class -> AppConfig.dataStore2(MyApplication.getInstance()).data
                    .map { it[intPreferencesKey(key)] ?: 0 }.first()
                String::class -> AppConfig.dataStore2(MyApplication.getInstance()).data
                    .map { it[stringPreferencesKey(key)] ?: "" }.first()
                Boolean::class -> AppConfig.dataStore2(MyApplication.getInstance()).data
                    .map { it[booleanPreferencesKey(key)] ?: false }.first()
                Float::class -> AppConfig.dataStore2(MyApplication.getInstance()).data
                    .map { it[floatPreferencesKey(key)] ?: 0f }.first()
                Long::class -> AppConfig.dataStore2(MyApplication.getInstance()).data
                    .map { it[longPreferencesKey(key)] ?: 0L }.first()
                Double::class -> AppConfig.dataStore2(MyApplication.getInstance()).data
                    .map { it[doublePreferencesKey(key)] ?: 0.0 }.first()
                // The type is fixed to Set::class, so this branch runs and an absent key gives an
                // empty set.
                Set::class -> AppConfig.dataStore2(MyApplication.getInstance()).data
                    .map { it[stringSetPreferencesKey(key)] ?: emptySet() }.first()
                else -> throw IllegalArgumentException("Type not supported: " + Set::class.java)
            } as Set<String>
            searchHistory = history as? MutableSet<String>
        }
        this.packages = intent?.getSerializableExtra("packList") as? MutableList<PackageX>
        // A missing extra gives 0; a missing id array gives an empty set, so selectedSet is always
        // initialized before initView reads it.
        this.maxNum = intent?.getIntExtra("maxNum", 0)?:0
        this.selectedSet = intent?.getIntArrayExtra("selectIndices")?.toMutableSet()?:mutableSetOf()
        // initView uses selectedSet and maxNum, so it must run after they are read above;
        // initListener needs the touchListener that initView creates.
        initView()
        initListener()
        val apps = packages?.flatMap { pg -> pg.apps }
        // distinctBy keeps the first app for each id; two packages both holding id 7 add it once.
        this.allApps = apps?.distinctBy { it.id } as MutableList<AppX>
        viewModel.bindResult.observe(this, this::onAuthCodeChanged)
        viewModel.userLiveData.observe(this, this::onUserChanged)
    }

    /**
     * The bean is read as JSON and its id field is saved as the user's authCodeId in a coroutine,
     * while the rest of the method runs straight away.
     */
    private fun onAuthCodeChanged(bean: Any?) {
        bean?:return
        val authCodeId = JSONObject(bean.toString()).optString("id")
        launch({
            val user = User.getUser()
            user.authCodeId = authCodeId
            User.setUser(user)
        })
        // Each package's app list is replaced by the apps whose id is in selectedSet before the
        // list is posted to EventBus.
        packages?.forEach { pi ->
            pi.apps = pi.apps.filter { selectedSet.contains(it.id) } as MutableList<AppX>
        }
        EventBus.getDefault().post(PackageListEvent(packages))

        ActivityStack.getInstance().finishActivity(PackageDetailActivity::class.java)
        ActivityStack.getInstance().finishActivity(AddAppServiceActivity::class.java)
        finish()
    }

    private fun onUserChanged(user: User) {
        // A user with an authCodeId that is neither null nor "0" counts as bound and the screen
        // finishes at once; otherwise bindDevices is called and the screen stays open.
        if (user.authCodeId != null && user.authCodeId != "0") {
            launch({
                User.setUser(user)
            })
            packages?.forEach { pi ->
                pi.apps = pi.apps.filter { selectedSet.contains(it.id) } as MutableList<AppX>
            }
            EventBus.getDefault().post(PackageListEvent(packages))
            ActivityStack.getInstance().finishActivity(PackageDetailActivity::class.java)
            ActivityStack.getInstance().finishActivity(AddAppServiceActivity::class.java)
            finish()
        } else {
            viewModel.bindDevices()
        }
    }

    /**
     * Uses the trimmed text, so a query of only spaces is treated as empty and shows the history
     * again.
     */
    private fun onSearchClick(v: View) {
        val keywords = findViewById<EditText>(R.id.et_search).text.toString().trim()
        search(keywords)
    }
    private fun onCancelClick(v: View) {
        finish()
    }
    private fun onGotoSpeedClick(v: View) {
        val user = User.getUser()
        // A zero expiry time stops the start: the dialog opens BuyAuthTimeActivity only when its
        // callback gets a nonzero value.
        if (user.expired_time!! == 0L) {
            showConfirmDialog(supportFragmentManager, resources.getString(R.string.speed_err2),
                "确定") {
                if (it != 0) {
                    startActivity(Intent(this@SearchServiceActivity,BuyAuthTimeActivity::class.java))
                }
            }
            return
        }
        // An empty selection is allowed only while the speeder is running; otherwise user info is
        // requested and onUserChanged, observing userLiveData, handles what comes back.
        if (selectedSet.isEmpty() && !SpeederFragment.isRunning()) {
            showToast("请至少选择一个应用")
        } else {
            viewModel.fetchUserInfo()
        }
    }
    private fun search(keywords: String) {
        searchResults.clear()
        // An empty query shows the history views, hides the result container cl and gives the
        // adapter the emptied list.
        if (keywords.isEmpty()) {
            findViewById<TextView>(R.id.tv_record).visibility = View.VISIBLE
            findViewById<FlowLayout>(R.id.flowlayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.cl).visibility = View.GONE
            adapter.setData(searchResults, maxNum)
            return
        }
        // Names must match the keywords in full, ignoring case: "Chrome" matches "chrome" but not
        // "chro".
        val result = allApps?.filter {
            it.name.equals(keywords, true)
        }
        if (!result.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_record).visibility = View.GONE
            findViewById<FlowLayout>(R.id.flowlayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.cl).visibility = View.VISIBLE
            for (e in result) searchResults.add(e)
            adapter.setData(searchResults, maxNum)
        }
    }
    private fun initListener() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this::onCancelClick)
        // A long press passes the pressed item to touchListener to turn on drag selection from
        // there.
        adapter.setOnItemLongClickListener { touchListener.setDragEnabled(true, it) }
        adapter.setOnItemClickListener {
            // The count is read from selectedSet, the set given to adapter.setSelectedIds in
            // initView.
            findViewById<MediumBoldTextView>(R.id.tv_can_num).text = selectedSet.size.toString()
        }
        findViewById<MediumBoldTextView>(R.id.bt_goto_speed).setOnClickListener(this::onGotoSpeedClick)
        findViewById<ImageView>(R.id.iv_search).setOnClickListener(this::onSearchClick)
        findViewById<EditText>(R.id.et_search).setActionModeCallback()
        // Only the IME search action is handled and consumed with true; any other action returns
        // false so the default handling runs.
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keywords = findViewById<EditText>(R.id.et_search).text.toString().trim()
                search(keywords)
                // Store the search term, dropping the oldest entry when more than five are kept
                launch({
                    // The history is copied into a new set so the stored one is not changed in
                    // place; a term already present is not added twice.
                    val sets = mutableSetOf<String>()
                    sets.addAll(searchHistory?: mutableSetOf())
                    // With six terms stored, one is removed to leave five and the new term brings
                    // the count back to six.
                    if (sets.size > 5) sets.remove(sets.iterator().next())
                    sets.add(keywords)
                    searchHistory = sets
                    val key = "data_store_search_history_record"
                    val type: KClass<*> = Set::class
                    when (type) {
                        Int::class -> AppConfig.dataStore2(MyApplication.getInstance())
                            .edit { it[intPreferencesKey(key)] = sets as Int }
                        String::class -> AppConfig.dataStore2(MyApplication.getInstance())
                            .edit { it[stringPreferencesKey(key)] = sets as String }
                        Boolean::class -> AppConfig.dataStore2(MyApplication.getInstance())
                            .edit { it[booleanPreferencesKey(key)] = sets as Boolean }
                        Float::class -> AppConfig.dataStore2(MyApplication.getInstance())
                            .edit { it[floatPreferencesKey(key)] = sets as Float }
                        Long::class -> AppConfig.dataStore2(MyApplication.getInstance())
                            .edit { it[longPreferencesKey(key)] = sets as Long }
                        Double::class -> AppConfig.dataStore2(MyApplication.getInstance())
                            .edit { it[doublePreferencesKey(key)] = sets as Double }
                        // Writes the whole set under the same key that onCreate reads.
                        Set::class -> AppConfig.dataStore2(MyApplication.getInstance())
                            .edit { it[stringSetPreferencesKey(key)] = sets }
                        else -> throw IllegalArgumentException("Type not supported: " + Set::class.java)
                    }
                })
                return@setOnEditorActionListener true
            }
            false
        }

    }
    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    private fun initView() {
        findViewById<MediumBoldTextView>(R.id.tv_can_num).text = selectedSet.size.toString()
        findViewById<MediumBoldTextView>(R.id.tv_max_num).text = maxNum.toString()

        // Each saved term becomes a chip; tapping it puts the term in the search field, moves the
        // cursor to its end and runs the search.
        searchHistory?.forEach {
            val tv = LayoutInflater.from(this).inflate(R.layout.text_flowlayout, null) as TextView
            tv.text = it
            findViewById<FlowLayout>(R.id.flowlayout).addView(tv)
            tv.setOnClickListener { _->
                val text = tv.text.toString().trim()
                findViewById<EditText>(R.id.et_search).setText(text)
                findViewById<EditText>(R.id.et_search).setSelection(text.length)
                search(text)
            }
        }

        // The touch listener works in range mode and is driven by the same adapter the grid shows.
        touchListener = SelectTouchListener.create(this, adapter) { setMode(SelectMode.RANGE) }
        val rv = findViewById<RecyclerView>(R.id.rv_app_list)
        // Four columns, vertical scrolling, not reversed.
        rv.layoutManager = GridLayoutManager(MyApplication.getInstance(), 4, GridLayoutManager.VERTICAL,false)
        rv.setHasFixedSize(true)
        adapter.setSelectedIds(selectedSet)
        rv.adapter = adapter
        rv.addOnItemTouchListener(touchListener)
        // The history heading and chips are hidden only when no history set was loaded; an empty
        // set leaves them visible.
        if (searchHistory == null) {
            findViewById<TextView>(R.id.tv_record).visibility = View.GONE
            findViewById<FlowLayout>(R.id.flowlayout).visibility = View.GONE
        }

        // The start button gets a rounded green background with an 8f radius, and its label shows
        // stop or start depending on whether the speeder is running.
        TextStyleUtils.setRoundBackground(findViewById<MediumBoldTextView>(R.id.bt_goto_speed), "#7ECC02", 8f)
        if (SpeederFragment.isRunning()) findViewById<MediumBoldTextView>(R.id.bt_goto_speed).text = resources.getString(
            R.string.stop_speed)
        else findViewById<MediumBoldTextView>(R.id.bt_goto_speed).text = resources.getString(
            R.string.goto_speed)
    }
}
