/*
 * Drives the app-picking screens of signed-in users end to end. Each test signs in a distinct
 * mobile against a BackendServer shared by the class, opens MainActivity and taps through the
 * index, search, grid and picker screens. It then checks the UI and also the server's list of my
 * apps, read through ApiService. The screens load asynchronously, so waitUntil polls for each
 * expected state, and idling the main looper moves debounces and refreshes along on the test
 * clock. The saved speed-app picks are cleared before every test, and the home's vpnRunning flag
 * is set by reflection around taps that must take the speeding-up path.
 */
package app.home

import testsupport.offMain
import testsupport.rowOf
import testsupport.string
import testsupport.waitUntil
import testsupport.tap
import testsupport.toastText
import testsupport.signIn
import testsupport.startBackend
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.config.AppConfig
import app.ui.BottomDialog
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.my.BuyAuthTimeActivity
import org.robolectric.shadows.ShadowVpnService
import com.talradex.quickback.ui.my.uploadapp.UpLoadAppActivity
import kotlinx.coroutines.flow.first
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import android.widget.EditText
import android.widget.ExpandableListView
import app.common.core.ui.search.SearchResultFragment
import app.recommend.adapter.RecommendFragment
import com.talradex.quickback.model.AppX
import com.talradex.quickback.model.PackageX
import com.talradex.quickback.ui.addapp.AddAppActivity
import com.talradex.quickback.ui.addapp.AddAppServiceActivity
import com.talradex.quickback.ui.home.NavHostFragment
import com.talradex.quickback.ui.searchservice.SearchAppFragment
import com.talradex.quickback.ui.searchservice.SearchServiceActivity
import com.talradex.quickback.ui.servicedetail.PackageDetailActivity
import com.talradex.quickback.ui.servicedetail.ServiceDetailActivity
import android.view.inputmethod.EditorInfo
import app.api.ApiService
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import androidx.datastore.preferences.core.edit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import android.text.Html
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/** The app-picking jobs through their screens, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppsJobsTest {
    private val api = ApiService.getInstance()

    /** The app's store lives on across the tests of this class: each starts with no saved picks. */
    @Before
    fun noSavedPicks() {
        // Only the speed-app record key is removed; other stored values carry over between tests.
        offMain { AppConfig.getDataStore2(RuntimeEnvironment.getApplication()).edit { it.remove(stringSetPreferencesKey("data_store_record_select_speed_app")) } }
    }

    /**
     * The ids the server now holds as the user's apps; runBlocking waits for the call, and data!!
     * throws on a null body.
     */
    private fun mine() = runBlocking { api.getUserApps().data!!.map { it.id } }

    private inline fun <reified T : Fragment> shown(main: MainActivity): T {
        // Waits for a visible fragment of type T, then takes the last one added, because earlier
        // instances may still sit in the manager.
        waitUntil { main.supportFragmentManager.fragments.any { it is T && it.isVisible } }
        return main.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /** Installs a launcher app the way the phone lists it. */
    private fun install(pkg: String, label: CharSequence) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val c = ComponentName(pkg, "$pkg.Main")
        // Registers a launcher activity for pkg so the phone's app list includes it, then sets the
        // label that list shows.
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.getInternalMutablePackageInfo(pkg).applicationInfo!!.nonLocalizedLabel = label
    }

    private fun home(mobile: String?): MainActivity {
        // A null mobile skips sign-in, for callers that sign in and prepare data first.
        if (mobile != null) signIn(server, mobile)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the work that setup posted, so the home is ready before the first tap.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** Home in direct mode, then "add more": the app index once its local-apps page is in. */
    private fun openIndex(mobile: String): Triple<MainActivity, IndexFragment, ViewPager> {
        val main = home(mobile)
        // Direct mode with vpnRunning left false makes add more open IndexFragment; the tests that
        // set the flag get AppGridFragment instead.
        tap(main.findViewById(R.id.tv_direct))
        tap(main.findViewById(R.id.iv_nav_add_more))
        val index = shown<IndexFragment>(main)
        val pages = index.requireView().findViewById<ViewPager>(R.id.vp)
        // The pager starts with only the local-apps page, and a count of one means that page is
        // ready to query.
        waitUntil { (pages.adapter?.count ?: 0) == 1 }
        return Triple(main, index, pages)
    }

    @Test
    fun appIndexComparesLocalAppsAddsFromATabAndRemoves() = runBlocking {
        // A styled label (bold text) lists as its plain text.
        install("com.example.chatbox", Html.fromHtml("<b>Chat</b> Box", 0))
        val (main, index, pages) = openIndex("13900000801")
        // single() also asserts that the index holds exactly one local-apps fragment.
        val local = index.childFragmentManager.fragments.filterIsInstance<PackageAppsFragment>().single()
        val rv = local.requireView().findViewById<RecyclerView>(R.id.rv)
        assertEquals("Chat Box", rowOf(rv, 0).findViewById<TextView>(R.id.tv_app_name).text.toString())
        tap(rowOf(rv, 0).findViewById(R.id.bt_add))
        // 102 is the id the server gives Chat Box; both the server's list and the home's
        // appListFlow must gain it.
        waitUntil { 102 in mine() }
        waitUntil { main.appListFlow.value.any { it.id == 102 } }

        tap(index.requireView().findViewById(R.id.tv_recommend_app))
        // The recommend tab grows the pager to three pages, after which rv_added lists the user's
        // apps.
        waitUntil { (pages.adapter?.count ?: 0) == 3 }
        val added = index.requireView().findViewById<RecyclerView>(R.id.rv_added)
        // Tapping an added row removes that app both on the server and from the home's flow.
        tap(rowOf(added, 0))
        waitUntil { 102 !in mine() }
        assertTrue(main.appListFlow.value.none { it.id == 102 })
        tap(index.requireView().findViewById(R.id.title_bar_back))
        // Back removes the index fragment entirely before the install pop-up is used.
        waitUntil { main.supportFragmentManager.fragments.none { it is IndexFragment } }

        // The install pop-up's ad (L02:Games) opens the index on the recommended tab it names.
        val ads = { main.supportFragmentManager.fragments.mapNotNull { (it as? BottomDialog)?.dialog?.findViewById<View>(R.id.iv_install_float) } }
        waitUntil { ads().size == 1 }
        tap(ads().single())
        val tagged = shown<IndexFragment>(main).requireView().findViewById<ViewPager>(R.id.vp)
        waitUntil { tagged.adapter?.count == 3 }
        assertEquals(1, tagged.currentItem)
    }

    @Test
    fun aPullToRefreshKeepsTheRecommendTab() {
        val (_, index, pages) = openIndex("13900000807")
        tap(index.requireView().findViewById(R.id.tv_recommend_app))
        waitUntil { (pages.adapter?.count ?: 0) == 3 }
        // Moves to the third page so the refresh has a position other than the first one to keep.
        pages.currentItem = 2
        val before = pages.adapter
        index.requireView().findViewById<SmartRefreshLayout>(R.id.rl).autoRefresh()
        // Moves the looper clock on by a second so the refresh animation and its reload are
        // dispatched.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // A new adapter instance shows that the pages were rebuilt rather than left as they were.
        waitUntil { pages.adapter !== before && pages.adapter != null }
        assertEquals(2, pages.currentItem)
    }


    private val shadowApp get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The home screen's speed state, as the VPN events set it. */
    private fun vpnRunning(on: Boolean) {
        // The null receiver works because the field is static on NavHostFragment, so this sets the
        // state for every instance.
        NavHostFragment::class.java.getDeclaredField("vpnRunning").apply { isAccessible = true }.setBoolean(null, on)
    }

    /** Home, "add more" in direct mode, then the index title bar's search button. */
    private fun openSearch(mobile: String): Pair<MainActivity, SearchAppFragment> {
        val main = home(mobile)
        tap(main.findViewById(R.id.tv_direct))
        tap(main.findViewById(R.id.iv_nav_add_more))
        tap(shown<IndexFragment>(main).requireView().findViewById(R.id.title_bar_most_right))
        return main to shown<SearchAppFragment>(main)
    }

    /** Types into the search box; the search runs once the 200 ms debounce has passed on the test clock. */
    private fun type(v: View, query: String) {
        v.findViewById<SearchView>(R.id.v_search).setQuery(query, false)
        // 300 ms on the looper clock is past the 200 ms debounce, so exactly one search runs per
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
    }

    @Test
    fun onlineSearchFindsATypedKeywordAddsItAndOffersUploadOnNoResult() {
        val (main, search) = openSearch("13900000802")
        val v = search.requireView()
        // Three children in the flow layout mean the screen's first load has landed.
        waitUntil { v.findViewById<com.google.android.material.internal.FlowLayout>(R.id.flowlayout).childCount == 3 }
        val rv = v.findViewById<RecyclerView>(R.id.rv_state)
        // The row that showed a badged app (flag type 4) shows the next one without the badge.
        type(v, "video")
        assertEquals(View.VISIBLE, rowOf(rv, 0).findViewById<View>(R.id.iv_app_subscript).visibility)
        type(v, "chat")
        waitUntil { rowOf(rv, 0).findViewById<TextView>(R.id.tv_app_name).text.toString() == "Chat Box" }
        assertEquals(View.GONE, rowOf(rv, 0).findViewById<View>(R.id.iv_app_subscript).visibility)
        tap(rowOf(rv, 0).findViewById(R.id.bt_add))
        // mine() being exactly [102] also shows that this new user had no apps before the add.
        waitUntil { mine() == listOf(102) && main.appListFlow.value.any { it.id == 102 } }
        type(v, "no such app")
        val states = v.findViewById<ViewGroup>(R.id.layout_multi_state)
        // Child 3 of the multi-state layout is the no-result view, and tapping it starts the
        // upload screen.
        waitUntil { states.getChildAt(3).visibility == View.VISIBLE }
        tap(states.getChildAt(3))
        assertEquals(UpLoadAppActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        tap(v.findViewById(R.id.tv_cancel))
        // shown waits until the index is visible again after cancel.
        shown<IndexFragment>(main)
    }

    @Test
    fun everyonesAppsShowUnderTheSearchAndAdd() {
        val (main, _) = openSearch("13900000803")
        val result = shown<SearchResultFragment>(main)
        waitUntil { result.childFragmentManager.fragments.any { it is RecommendFragment && it.isVisible } }
        // single() takes the only child, the recommend fragment, whose list shows everyone's apps.
        val everyone = result.childFragmentManager.fragments.single().requireView().findViewById<RecyclerView>(R.id.rv_recommend)
        vpnRunning(true)
        // While speeding up, the add is refused with the stop hint and nothing reaches the server;
        // finally resets the flag even if the tap throws.
        try { tap(rowOf(everyone, 1).findViewById(R.id.bt_add)) } finally { vpnRunning(false) }
        assertEquals(string(R.string.nav_host_stop_hint), toastText())
        assertTrue(mine().isEmpty())
        tap(rowOf(everyone, 1).findViewById(R.id.bt_add))
        // With the flag reset, the same row adds exactly one app to the server and to the home.
        waitUntil { mine().size == 1 && main.appListFlow.value.size == 1 }
    }

    @Test
    fun quickLaunchGridLaunchesAnInstalledAppElseToastsTheInstall() {
        signIn(server, "13900000804")
        // The account gets apps 101 and 102 directly through the API before the home opens.
        runBlocking { api.createUserApp(mapOf("app_ids" to listOf(101, 102))) }
        install("com.example.chatbox", "Chat Box")
        val main = home(null)
        // The home screen's own list of my apps, as loaded for the quick icons.
        main.appListFlow.value = runBlocking { api.getUserApps().data!! }
        vpnRunning(true)
        try {
            // With vpnRunning set, add more opens the quick-launch AppGridFragment rather than the
            // index.
            tap(main.findViewById(R.id.iv_nav_add_more))
        } finally { vpnRunning(false) }
        val grid = shown<AppGridFragment>(main).requireView().findViewById<RecyclerView>(R.id.rv)
        tap(rowOf(grid, 0))
        assertEquals(string(R.string.toast_nav_install_into), toastText())
        tap(rowOf(grid, 1))
        assertEquals("com.example.chatbox", shadowApp.nextStartedActivity.component?.packageName)
    }

    @Test
    fun pickersAndDetailsOpenFromTheGridAndAskForTimeFirst() {
        val main = home("13900000805")
        vpnRunning(true)
        try { tap(main.findViewById(R.id.iv_nav_add_more)) } finally { vpnRunning(false) }
        val bar = shown<AppGridFragment>(main).requireView()
        tap(bar.findViewById(R.id.title_bar_right_text))
        // The picker activity is built from the intent that the grid's title button started.
        val byPackage = Robolectric.buildActivity(AddAppServiceActivity::class.java, shadowApp.nextStartedActivity).setup().get()
        val list = byPackage.findViewById<ExpandableListView>(R.id.expand_list)
        waitUntil { list.adapter?.count == 3 }
        // A long press on group 0 starts that package's detail screen.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        val detail = Robolectric.buildActivity(PackageDetailActivity::class.java, shadowApp.nextStartedActivity).setup().get()
        tap(detail.findViewById(R.id.iv_folder))
        val started = shadowApp.nextStartedActivity
        assertEquals(ServiceDetailActivity::class.java.name, started.component?.className)
        // The service detail opened by the folder tap must set up from that intent without
        // throwing.
        Robolectric.buildActivity(ServiceDetailActivity::class.java, started).setup()
        // Opened with no package, the detail shows empty lists.
        val none = Robolectric.buildActivity(ServiceDetailActivity::class.java).setup().get()
        assertEquals(0, none.findViewById<RecyclerView>(R.id.rv_app_list).adapter?.itemCount)

        // No paid time yet: the speed button offers the time purchase instead.
        tap(byPackage.findViewById(R.id.bt_goto_speed))
        val dialog = byPackage.supportFragmentManager.fragments.filterIsInstance<BottomDialog>().single()
        // Confirming starts the time purchase, and the picker stays open behind it.
        tap(dialog.dialog!!.findViewById(R.id.confirm))
        assertEquals(BuyAuthTimeActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        assertFalse(byPackage.isFinishing)
    }

    @Test
    fun packagePickerAndItsSearchHandTheChosenAppsToTheSpeeder() {
        signIn(server, "13900000806")
        // The share reward gives paid time, and User is refreshed with it so that the speed button
        // goes ahead instead of offering a purchase.
        offMain { api.claimShareReward(); User.setUser(api.getUserInfo("").data!!) }
        // A null prepare result means the VPN consent is already given.
        ShadowVpnService.setPrepareResult(null)
        val main = home(null)
        vpnRunning(true)
        try { tap(main.findViewById(R.id.iv_nav_add_more)) } finally { vpnRunning(false) }
        tap(shown<AppGridFragment>(main).requireView().findViewById(R.id.title_bar_right_text))
        val byPackage = Robolectric.buildActivity(AddAppServiceActivity::class.java, shadowApp.nextStartedActivity).setup().get()
        val list = byPackage.findViewById<ExpandableListView>(R.id.expand_list)
        // childCount counts the laid-out group rows, so three means the list is drawn and row 1
        // can be tapped.
        waitUntil { list.childCount == 3 }
        tap(list.getChildAt(1).findViewById(R.id.cb_parent))
        assertEquals("1", byPackage.findViewById<TextView>(R.id.tv_can_num).text.toString())
        tap(byPackage.findViewById(R.id.tv_search_bg))
        val search = Robolectric.buildActivity(SearchServiceActivity::class.java, shadowApp.nextStartedActivity).setup().get()
        search.findViewById<EditText>(R.id.et_search).setText("music cloud")
        tap(search.findViewById(R.id.iv_search))
        tap(rowOf(search.findViewById(R.id.rv_app_list), 0))
        // The search screen carries the earlier pick, so adding one found row raises the count
        // from 1 to 2.
        assertEquals("2", search.findViewById<TextView>(R.id.tv_can_num).text.toString())
        tap(search.findViewById(R.id.bt_goto_speed))
        // Device bound, both screens closed, the picks joined my apps and the speeder started them.
        waitUntil { search.isFinishing && byPackage.isFinishing }
        // An authCodeId that is neither null nor "0" shows that the device was registered during
        // the chain.
        assertTrue(User.getUser().authCodeId.let { it != null && it != "0" })
        waitUntil { shadowApp.peekNextStartedService() != null }
        // The speeder's start intent carries the picks as a serialized list of AppBean under appx.
        val sent = (shadowApp.nextStartedService.getSerializableExtra("appx") as List<*>).map { (it as AppBean).id }
        // Compared as a set because the order of the two picks is not fixed; mine() is sorted for
        // the same reason.
        assertEquals(setOf(103, 104), sent.toSet())
        assertEquals(listOf(103, 104), mine().sorted())
    }

    /**
     * One package holding apps with the given ids, each named "App <id>".
     */
    private fun packs(vararg ids: Int) = arrayListOf(PackageX().apply { apps = ids.map { AppX().apply { id = it; name = "App $it" } }.toMutableList() })

    @Test
    fun pickLimitStopsAtMaxNumAndDeselectsAtTheLimit() {
        // maxNum 2 caps the picks below the three apps on offer.
        val intent = Intent(RuntimeEnvironment.getApplication(), AddAppActivity::class.java).putExtra("packList", packs(1, 2, 3)).putExtra("maxNum", 2)
        val a = Robolectric.buildActivity(AddAppActivity::class.java, intent).setup().get()
        val grid = a.findViewById<RecyclerView>(R.id.rv_app_list)
        for (i in 0..2) tap(rowOf(grid, i))
        // The third tap was refused at the limit, and untapping row 0 then drops the count to 1.
        assertEquals("2", a.findViewById<TextView>(R.id.tv_can_num).text.toString())
        tap(rowOf(grid, 0))
        assertEquals("1", a.findViewById<TextView>(R.id.tv_can_num).text.toString())

        // A long press then a drag picks each row it passes; dragging back at the limit unpicks them.
        val b = Robolectric.buildActivity(AddAppActivity::class.java, intent).setup().get()
        val rv = b.findViewById<RecyclerView>(R.id.rv_app_list)
        // Dispatches a move at the centre of row p to the RecyclerView, as a finger dragging over
        // it would.
        val move = { p: Int -> rowOf(rv, p).let { rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, it.left + it.width / 2f, it.top + it.height / 2f, 0)) } }
        rowOf(rv, 0).performLongClick()
        move(1); move(1) // the first move hands the touch over to the drag selection
        assertEquals("2", b.findViewById<TextView>(R.id.tv_can_num).text.toString())
        move(0)
        assertEquals("1", b.findViewById<TextView>(R.id.tv_can_num).text.toString())
    }

    /**
     * A search screen over one package holding App 1 and App 2, with room for five picks.
     */
    private fun searchScreen() = Robolectric.buildActivity(SearchServiceActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SearchServiceActivity::class.java).putExtra("packList", packs(1, 2)).putExtra("maxNum", 5)).setup().get()

    private fun history() = runBlocking {
        // The saved history set, or empty when the key was never written.
        AppConfig.getDataStore2(RuntimeEnvironment.getApplication()).data.first()[stringSetPreferencesKey("data_store_search_history_record")].orEmpty()
    }

    @Test
    fun searchMatchesTheWholeNameIgnoringCaseAndKeepsSixTerms() {
        var s = searchScreen()
        val et = s.findViewById<EditText>(R.id.et_search)
        // "app 1" matches App 1 with case ignored, "App" matches nothing because the whole name
        // must match, and the seventh term takes the history past six.
        for (term in listOf("app 1", "App", "t3", "t4", "t5", "t6", "t7")) {
            et.setText(term)
            et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // Each search must be saved to history before the next term is typed.
            waitUntil { term in history() }
            if (term == "app 1") waitUntil { s.findViewById<RecyclerView>(R.id.rv_app_list).adapter?.itemCount == 1 }
            if (term == "App") assertEquals(0, s.findViewById<RecyclerView>(R.id.rv_app_list).adapter?.itemCount)
        }
        // Seven searches leave only six saved terms.
        assertEquals(6, history().size)
        s = searchScreen()
        // A fresh screen reads the saved history back and shows six entries.
        waitUntil { s.findViewById<com.google.android.material.internal.FlowLayout>(R.id.flowlayout).childCount == 6 }
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() { server = startBackend() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
