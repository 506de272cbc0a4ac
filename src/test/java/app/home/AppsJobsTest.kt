package app.home

import testsupport.waitUntil
import testsupport.tap
import testsupport.toastText
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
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
import app.net.RetrofitClient
import app.util.Crypto
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The app-picking jobs through their screens, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppsJobsTest {
    private val api = ApiService.getInstance()

    private fun signIn(mobile: String) = runBlocking {
        api.getMobileCode(mapOf("mobile" to mobile, "type" to "1", "country_code" to "+86"))
        api.register(mapOf("type" to 1, "country_code" to "+86", "mobile" to mobile, "password" to Crypto.encrypt("pw"), "mobile_code" to server.lastCode(mobile)))
        val login = api.login(mapOf("type" to 1, "mobile" to mobile, "password" to Crypto.encrypt("pw"))).data!!
        User.setLoginToken(login.token!!)
        User.setUser(login.user!!)
    }

    private fun mine() = runBlocking { api.getUserApps().data!!.map { it.id } }

    private fun rowOf(rv: RecyclerView, position: Int): View {
        waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private inline fun <reified T : Fragment> shown(main: MainActivity): T {
        waitUntil { main.supportFragmentManager.fragments.any { it is T && it.isVisible } }
        return main.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /** Installs a launcher app the way the phone lists it. */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.getInternalMutablePackageInfo(pkg).applicationInfo!!.nonLocalizedLabel = label
    }

    private fun home(mobile: String?): MainActivity {
        if (mobile != null) signIn(mobile)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun appIndexComparesLocalAppsAddsFromATabAndRemoves() = runBlocking {
        install("com.example.chatbox", "Chat Box")
        val main = home("13900000801")
        tap(main.findViewById(R.id.tv_direct))
        tap(main.findViewById(R.id.iv_nav_add_more))
        val index = shown<IndexFragment>(main)
        val pages = index.requireView().findViewById<ViewPager>(R.id.vp)
        waitUntil { (pages.adapter?.count ?: 0) == 1 }
        val local = index.childFragmentManager.fragments.filterIsInstance<PackageAppsFragment>().single()
        val rv = local.requireView().findViewById<RecyclerView>(R.id.rv)
        assertEquals("Chat Box", rowOf(rv, 0).findViewById<TextView>(R.id.tv_app_name).text.toString())
        tap(rowOf(rv, 0).findViewById(R.id.bt_add))
        waitUntil { 102 in mine() }
        waitUntil { main.addedAppsFlow().value.any { it.id == 102 } }

        tap(index.requireView().findViewById(R.id.tv_recommend_app))
        waitUntil { (pages.adapter?.count ?: 0) == 3 }
        val added = index.requireView().findViewById<RecyclerView>(R.id.rv_added)
        tap(rowOf(added, 0))
        waitUntil { 102 !in mine() }
        assertTrue(main.addedAppsFlow().value.none { it.id == 102 })
    }


    private val shadowApp get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** The home screen's speed state, as the VPN events set it. */
    private fun vpnRunning(on: Boolean) {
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

    @Test
    fun onlineSearchShowsHotAppChipsAndCancelReturnsToTheIndex() {
        val (main, search) = openSearch("13900000802")
        waitUntil { search.requireView().findViewById<com.google.android.material.internal.FlowLayout>(R.id.flowlayout).childCount == 3 }
        tap(search.requireView().findViewById(R.id.tv_cancel))
        shown<IndexFragment>(main)
    }

    @Test
    fun everyonesAppsShowUnderTheSearchAndAdd() {
        val (main, _) = openSearch("13900000803")
        val result = shown<SearchResultFragment>(main)
        waitUntil { result.childFragmentManager.fragments.any { it is RecommendFragment && it.isVisible } }
        val everyone = result.childFragmentManager.fragments.single().requireView().findViewById<RecyclerView>(R.id.rv_recommend)
        vpnRunning(true)
        try { tap(rowOf(everyone, 1).findViewById(R.id.bt_add)) } finally { vpnRunning(false) }
        assertEquals(string(R.string.nav_host_stop_hint), toastText())
        assertTrue(mine().isEmpty())
        Thread.sleep(600) // the add button's click guard counts real time
        tap(rowOf(everyone, 1).findViewById(R.id.bt_add))
        waitUntil { mine().size == 1 && main.addedAppsFlow().value.size == 1 }
    }

    @Test
    fun quickLaunchGridLaunchesAnInstalledAppElseToastsTheInstall() {
        signIn("13900000804")
        runBlocking { api.createUserApp(mapOf("app_ids" to listOf(101, 102))) }
        install("com.example.chatbox", "Chat Box")
        val main = home(null)
        // The home screen's own list of my apps, as loaded for the quick icons.
        main.myApps().value = runBlocking { api.getUserApps().data!! }
        vpnRunning(true)
        try {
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
        val byPackage = Robolectric.buildActivity(AddAppServiceActivity::class.java, shadowApp.nextStartedActivity).setup().get()
        val list = byPackage.findViewById<ExpandableListView>(R.id.expand_list)
        waitUntil { list.adapter?.count == 3 }
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        val detail = Robolectric.buildActivity(PackageDetailActivity::class.java, shadowApp.nextStartedActivity).setup().get()
        tap(detail.findViewById(R.id.iv_folder))
        val started = shadowApp.nextStartedActivity
        assertEquals(ServiceDetailActivity::class.java.name, started.component?.className)
        Robolectric.buildActivity(ServiceDetailActivity::class.java, started).setup()

        tap(bar.findViewById(R.id.title_bar_most_right))
        waitUntil { shadowApp.peekNextStartedActivity() != null }
        val all = Robolectric.buildActivity(AddAppActivity::class.java, shadowApp.nextStartedActivity).setup().get()
        val grid = all.findViewById<RecyclerView>(R.id.rv_app_list)
        tap(rowOf(grid, 0))
        assertEquals("1", all.findViewById<TextView>(R.id.tv_can_num).text.toString())
        tap(all.findViewById(R.id.bt_goto_speed))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(all.isFinishing)
    }

    private fun packs(vararg ids: Int) = arrayListOf(PackageX().apply { apps = ids.map { AppX().apply { id = it; name = "App $it" } }.toMutableList() })

    @Test
    fun pickLimitStopsAtMaxNumAndDeselectsAtTheLimit() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AddAppActivity::class.java).putExtra("packList", packs(1, 2, 3)).putExtra("maxNum", 2)
        val a = Robolectric.buildActivity(AddAppActivity::class.java, intent).setup().get()
        val grid = a.findViewById<RecyclerView>(R.id.rv_app_list)
        for (i in 0..2) tap(rowOf(grid, i))
        assertEquals("2", a.findViewById<TextView>(R.id.tv_can_num).text.toString())
        tap(rowOf(grid, 0))
        assertEquals("1", a.findViewById<TextView>(R.id.tv_can_num).text.toString())
    }

    private fun searchScreen() = Robolectric.buildActivity(SearchServiceActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SearchServiceActivity::class.java).putExtra("packList", packs(1, 2)).putExtra("maxNum", 5)).setup().get()

    @Test
    fun searchMatchesTheWholeNameIgnoringCaseAndKeepsSixTerms() {
        var s = searchScreen()
        val et = s.findViewById<EditText>(R.id.et_search)
        for (term in listOf("app 1", "App", "t3", "t4", "t5", "t6", "t7")) {
            et.setText(term)
            et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            shadowOf(Looper.getMainLooper()).idle()
            if (term == "app 1") waitUntil { s.findViewById<RecyclerView>(R.id.rv_app_list).adapter?.itemCount == 1 }
            if (term == "App") assertEquals(0, s.findViewById<RecyclerView>(R.id.rv_app_list).adapter?.itemCount)
        }
        Thread.sleep(300)
        s = searchScreen()
        waitUntil { s.findViewById<com.google.android.material.internal.FlowLayout>(R.id.flowlayout).childCount == 6 }
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            server = BackendServer.start(0)
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
