/*
 * Drives the app's purchase screens under Robolectric against one BackendServer that the companion
 * object starts once for the whole class. Each test signs in its own mobile number, taps views on
 * activities built with Robolectric.buildActivity, and then reads the results back from the server
 * through ApiService or through the server's own controls, markRechargePaid and answerNext.
 * PayManager.setTestResult sets the payment outcome, and the @After hook puts it back to null and
 * lets the user store settle, so every test starts unpaid. The helpers wrap four things: the
 * shadow application's queue of started intents, the latest ShadowDialog used as the loading
 * indicator, the WebView's JsBridge called from a worker thread, and an EventBus counter for
 * user-info refreshes.
 */
package com.talradex.quickback.ui.member

import testsupport.dialogOf
import testsupport.rowOf
import testsupport.string
import testsupport.settleUserStore
import testsupport.startBackend
import testsupport.waitUntil
import testsupport.tap
import testsupport.toastText
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.api.ApiService
import app.ui.BottomDialog
import app.web.bridge.JsBridge
import com.talradex.quickback.ui.buyservice.BuyServiceActivity
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.lottery.LotteryActivity
import com.talradex.quickback.ui.main.MainActivity
import com.talradex.quickback.ui.my.orders.OrderRecordActivity
import com.talradex.quickback.ui.web.CommonH5Activity
import com.talradex.quickback.ui.welfare.ChargeGoldActivity
import com.talradex.quickback.ui.welfare.TaskListActivity
import com.talradex.quickback.ui.welfare.WelfareCenterActivity
import com.talradex.quickback.ui.welfare.WelfareDetailedActivity
import app.event.UserInfoEvent
import app.pay.PayCardAdapter
import app.pay.PayManager
import app.pay.callback.PayResult
import backend.BackendServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogin
import com.umeng.analytics.MobclickAgent
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The purchase jobs through their screens, against the back-end stand-in (billing answers unpaid). */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    /**
     * One ApiService instance per test object; expiry, coins and recharges call it inside
     * runBlocking, so each read has finished before the next assertion runs.
     */
    private val api = ApiService.getInstance()
    /**
     * A getter, so every use returns the application Robolectric set up for the current test
     * rather than one kept from an earlier test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow application's nextStartedActivity queue records every intent the screens start;
     * started() and the drain loops consume it one entry at a time.
     */
    private val app get() = shadowOf(ctx)

    /**
     * Passes the class-wide server, and each test uses a different number, so recharges and coins
     * from one test never show up in another.
     */
    private fun signIn(mobile: String) = testsupport.signIn(server, mobile)

    /**
     * Reads the expiry from the server rather than the local User, which is why the checks after a
     * successful pay see no change until markRechargePaid runs.
     */
    private fun expiry() = runBlocking { api.getUserInfo("").data!!.expired_time }

    /**
     * Parsed as Double so the coin checks compare with a delta of 0.0; any missing block makes the
     * test fail at the !!.
     */
    private fun coins() = runBlocking { api.getUserInfo("").data!!.user_resource!!.coin!!.toDouble() }

    /**
     * The list in the server's order; lastRechargeId takes first() as the newest entry.
     */
    private fun recharges() = runBlocking { api.getRechargeRecords().data!!.items }

    /** The newest recharge's id: the stand-in's trade number is "RC", the 13-digit time, then the id. */
    private fun lastRechargeId() = recharges().first().tradeNo!!.drop(15).toInt()

    /**
     * Pops one started intent and checks its target class, so calls must follow the order in which
     * the screens start activities; the returned intent is then used to build that activity with
     * its extras.
     */
    private fun started(cls: Class<*>): Intent = app.nextStartedActivity.also { assertEquals(cls.name, it.component?.className) }

    /**
     * Null, when no dialog has been shown since the last reset, counts as not loading.
     */
    private fun loading() = ShadowDialog.getLatestDialog()?.isShowing == true

    /** The loading shown since the last ShadowDialog.reset() is gone again: the payment has answered. */
    private fun answered() = ShadowDialog.getLatestDialog()?.isShowing == false

    /** The page's bridge and a call as the page makes it (on the WebView's own thread, not the main one). */
    private fun bridge(page: android.app.Activity) = shadowOf(page.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("android") as JsBridge

    /**
     * Runs callApi on a new thread and joins it, so the bridge call has returned before the test
     * goes on; the callback id is "r-" plus the action, for example "r-get_user_info", and the
     * JavaScript checks look for that id.
     */
    private fun call(page: android.app.Activity, action: String, params: String = "{}") =
        Thread { bridge(page).callApi("r-$action", action, params) }.apply { start(); join() }

    /**
     * lastLoadedUrl and lastEvaluatedJavascript on this shadow record what the app last sent to
     * the page.
     */
    private fun web(page: android.app.Activity) = shadowOf(page.findViewById<WebView>(R.id.web_view))

    /** The user-info refresh requests posted while [block] runs. */
    private fun refreshes(block: () -> Unit): Int {
        // An anonymous subscriber that counts only events of type "updateuserinfoevent" and
        // ignores every other UserInfoEvent.
        val seen = object {
            var n = 0
            @Subscribe fun on(e: UserInfoEvent) { if (e.type == "updateuserinfoevent") n++ }
        }
        EventBus.getDefault().register(seen)
        // Unregistered in finally, so a block that throws does not leave the counter subscribed to
        // events from later tests.
        try { block() } finally { EventBus.getDefault().unregister(seen) }
        // Callers that need an asynchronous refresh put their waitUntil inside the block, so the
        // event arrives while the counter is still registered.
        return seen.n
    }

    @After
    fun unpaid() {
        // Null returns billing to its unpaid answers, so a SUCCESS set by one test cannot carry
        // over to the next.
        PayManager.setTestResult(null)
        // Lets the user store's pending writes finish before the next test signs in.
        settleUserStore()
    }

    @Test
    fun memberCentreRechargesUnpaidOnEveryChannelUntilTheServerIsPaid() {
        signIn("13900000611")
        val before = expiry()
        val member = Robolectric.buildActivity(MemberActivity::class.java).setup().get()
        val cards = member.findViewById<RecyclerView>(R.id.rv_card)
        // Waits for the cards and for the ads together, because the assertion on the next line
        // reads ads.value!!.
        waitUntil { (cards.adapter?.itemCount ?: 0) > 0 && member.viewModel.ads.value != null }
        assertTrue(member.viewModel.ads.value!!.map { it.place_position }.containsAll(listOf("mobile_recharge.top", "mobile_recharge.form")))
        // The billing stand-in: WeChat is not installed, Alipay and PayPal are left unpaid.
        for ((channel, answer) in listOf(R.id.rb_wx to R.string.pay_payment_failed, R.id.rb_ali to R.string.pay_payment_cancel, R.id.rb_paypal to R.string.pay_payment_cancel)) {
            // Reset so that toastText() can only match the toast from this round.
            ShadowToast.reset()
            member.findViewById<View>(channel).performClick()
            tap(member.findViewById(R.id.bt_play))
            waitUntil { toastText() == string(answer) }
        }
        // One recharge per attempt, three in all, each with the pay type the server stored.
        assertEquals(listOf(6, 1, 2), recharges().map { it.payType })
        // An empty payTimeAt is how the server marks an unpaid recharge.
        assertTrue(recharges().all { it.payTimeAt == "" })
        assertEquals(before, expiry())
        assertFalse(loading())

        // Paid by the test's own call: the screen asks for a refresh and closes; the time comes from the server only.
        PayManager.setTestResult(PayResult.SUCCESS)
        // The success result makes the screen post exactly one refresh and finish; the wait for
        // isFinishing sits inside the block so the refresh is counted.
        assertEquals(1, refreshes { tap(member.findViewById(R.id.bt_play)); waitUntil { member.isFinishing } })
        // A success reported by the client alone leaves the server expiry where it was.
        assertEquals(before, expiry())
        // The newest recharge is the one the successful tap created.
        server.markRechargePaid(lastRechargeId())
        assertTrue(expiry()!! > before!!)
    }

    @Test
    fun rechargeRecordsFromTheMemberCentrePageThroughTheServerList() {
        signIn("13900000612")
        // Twelve recharges, more than the 10 rows of the first page, so there is a second page to
        // load.
        repeat(12) { runBlocking { api.createRecharge(mapOf("pay_type" to 1, "pay_package_id" to 1)) } }
        // Only the newest recharge is paid, so row 0 has a pay time to show.
        server.markRechargePaid(lastRechargeId())
        val member = Robolectric.buildActivity(MemberActivity::class.java).setup().get()
        tap(member.findViewById(R.id.title_bar_right_text))
        val records = Robolectric.buildActivity(OrderRecordActivity::class.java, started(OrderRecordActivity::class.java)).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.rv_record)
        // The first page holds 10 of the 12 rows.
        waitUntil { list.adapter!!.itemCount == 10 }
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        val newest = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The row text must equal R.string.pay_time formatted with the server's pay time for the
        // newest record.
        assertEquals(ctx.getString(R.string.pay_time, recharges().first().payTimeAt), newest.findViewById<TextView>(R.id.tv_pay_time).text.toString())
        val more = records.findViewById<SmartRefreshLayout>(R.id.srl_record)
        // A load-more the server refuses leaves the page where it was: the next one loads it.
        server.answerNext("GET pay/recharges", 500, null)
        more.autoLoadMore()
        // Idles the main looper in 100 ms steps until the layout is back in RefreshState.None,
        // which means the refused load-more has fully ended.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); more.state == RefreshState.None }
        more.autoLoadMore()
        // Two seconds of idle time let the second load-more run its request and its animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // 10 + 2 = 12 rows, so the refused attempt did not move the page on.
        waitUntil { list.adapter!!.itemCount == 12 }
    }

    @Test
    fun memberCentrePaysTheCardShownSelectedAfterAReloadAndEndsARefusedPayPalRequest() {
        signIn("13900000618")
        val member = Robolectric.buildActivity(MemberActivity::class.java).setup().get()
        val cards = member.findViewById<RecyclerView>(R.id.rv_card)
        val adapter = cards.adapter as PayCardAdapter
        waitUntil { adapter.itemCount > 1 }
        // Selects card 1, so that going back to card 0 can only come from the reload.
        tap(rowOf(cards, 1))
        // A sign-in reloads the packages and selects the first card again: that is the one paid for.
        EventBus.getDefault().post(UserEventLogin())
        waitUntil { adapter.selectedPosition == 0 }
        member.findViewById<View>(R.id.rb_ali).performClick()
        tap(member.findViewById(R.id.bt_play))
        waitUntil { recharges().size == 1 }
        // The recharge names the package of card 0, the card shown selected after the reload, not
        // card 1 that was tapped.
        assertEquals(adapter.packages[0].name, recharges().single().payPackageName)
        server.answerNext("POST pay/recharge", 500, null)
        member.findViewById<View>(R.id.rb_paypal).performClick()
        // Reset so that answered() looks only at the loading dialog from the next tap.
        ShadowDialog.reset()
        tap(member.findViewById(R.id.bt_play))
        // The loading dialog closes even though the server refused the recharge request.
        waitUntil { answered() }
    }

    @Test
    fun nativePayWithoutPaymentDataTellsThePage() {
        signIn("13900000619")
        val page = Robolectric.buildActivity(WelfareCenterActivity::class.java).setup().get()
        // Both pay types go through the same path.
        for (type in listOf("2", "1")) {
            // Loading a blank page replaces lastLoadedUrl, so the wait cannot match the callback
            // from the previous round.
            page.findViewById<WebView>(R.id.web_view).loadUrl("about:blank")
            // Code 0 with a null body: a success answer that carries no payment data.
            server.answerNext("POST pay/recharge", 0, null)
            call(page, "open_native_pay", """{"type":"$type","pay_package_id":"21"}""")
            waitUntil { web(page).lastLoadedUrl == "javascript:callback_pay_status({'status':false})" }
            assertFalse(loading())
        }
    }

    @Test
    fun welfareCentreOpensItsDetailAndTaskListPagesWithWellFormedUrls() {
        signIn("13900000613")
        val centre = Robolectric.buildActivity(WelfareCenterActivity::class.java).setup().get()
        // The token the page expects in its query string; it comes from the signed-in User.
        val query = "?tk=" + User.loginToken + "&"
        assertTrue(web(centre).lastLoadedUrl.startsWith("https://service.example/views/benefit/index$query"))
        assertTrue(web(centre).lastLoadedUrl.endsWith("&logined=logined"))
        tap(centre.findViewById(R.id.title_bar_right_text))
        val detail = Robolectric.buildActivity(WelfareDetailedActivity::class.java, started(WelfareDetailedActivity::class.java)).setup().get()
        assertTrue(web(detail).lastLoadedUrl.startsWith("https://service.example/views/welfare/details$query"))
        call(centre, "open_task_list", """{"url":"https://service.example/views/task/list"}""")
        val tasks = Robolectric.buildActivity(TaskListActivity::class.java, started(TaskListActivity::class.java)).setup().get()
        assertEquals("https://service.example/views/task/list", web(tasks).lastLoadedUrl)
        // The bridge on the task list page can open the recharge screen too.
        call(tasks, "open_recharge")
        started(MemberActivity::class.java)
        // A sign-in reopens the centre so that its page gets the token.
        EventBus.getDefault().post(UserEventLogin())
        // The centre finishes and a new one is started, which loads its page with the current
        // token.
        assertTrue(centre.isFinishing)
        started(WelfareCenterActivity::class.java)
    }

    @Test
    fun everyBridgeActionDoesItsWork() {
        signIn("13900000614")
        val page = Robolectric.buildActivity(WelfareCenterActivity::class.java).setup().get()
        val web = web(page)
        call(page, "get_user_info")
        // The callback for "r-get_user_info" must begin with code 0, and its body must contain the
        // signed-in mobile.
        waitUntil { web.lastEvaluatedJavascript?.startsWith("androidCallbackMessage(\"r-get_user_info\", {\"code\":0") == true }
        assertTrue(web.lastEvaluatedJavascript.contains("13900000614"))
        call(page, "get_machine_info")
        waitUntil { web.lastEvaluatedJavascript?.startsWith("androidCallbackMessage(\"r-get_machine_info\"") == true }
        assertTrue(web.lastEvaluatedJavascript.contains("\"app-type\":\"7\""))
        call(page, "open_login")
        started(LoginActivity::class.java)
        call(page, "open_recharge")
        started(MemberActivity::class.java)
        // The sign_success action posts exactly one refresh.
        assertEquals(1, refreshes { call(page, "sign_success") })
        // The reward ad posts one refresh and sends ad_play_complete to the page; the wait sits
        // inside the block so the refresh is counted.
        assertEquals(1, refreshes { call(page, "open_reward_ad"); waitUntil { web.lastLoadedUrl.startsWith("javascript:androidSendMessage(\"ad_play_complete\"") } })
        // The picture URL points at the test server's static files, so the download needs no
        // outside network.
        call(page, "save_picture", """{"picture_url":"${server.baseUrl()}static/ad/7.png"}""")
        waitUntil { web.lastEvaluatedJavascript == "androidCallbackMessage(\"r-save_picture\", {'code': 0})" }
        assertEquals(string(R.string._save_success), toastText())
        // Native pay takes the member centre's path: a recharge on the server, unpaid, nothing granted.
        call(page, "open_native_pay", """{"type":"1","pay_package_id":"21"}""")
        waitUntil { web.lastLoadedUrl == "javascript:callback_pay_status({'status':false})" }
        // Exactly one recharge, and it is unpaid.
        assertEquals(listOf(""), recharges().map { it.payTimeAt })
        assertEquals(0.0, coins(), 0.0)
        assertFalse(loading())
    }

    @Test
    fun chargeGoldRechargesUnpaidAndTheCoinsComeOnlyFromTheServer() {
        signIn("13900000615")
        // Buying a service without the coins for it offers the charge.
        val pack = runBlocking { api.getPackageList().data!!.items.first { it.id == 12 } }
        // The package goes to the screen in the "packageX" extra.
        val buy = Robolectric.buildActivity(BuyServiceActivity::class.java, Intent().putExtra("packageX", pack)).setup().get()
        waitUntil { buy.findViewById<View>(R.id.iv_gold_not_enough).visibility == View.VISIBLE }
        tap(buy.findViewById(R.id.iv_gold_not_enough))
        val gold = Robolectric.buildActivity(ChargeGoldActivity::class.java, started(ChargeGoldActivity::class.java)).setup().get()
        val grid = gold.findViewById<RecyclerView>(R.id.rv)
        waitUntil { grid.adapter!!.itemCount == 2 }
        tap(gold.findViewById(R.id.cl_ali))
        ShadowDialog.reset()
        tap(gold.findViewById(R.id.btn_charge))
        // Waits for the recharge on the server and for the loading dialog to close.
        waitUntil { recharges().size == 1 && answered() }
        assertEquals(listOf(1 to ""), recharges().map { it.payType to it.payTimeAt })
        assertEquals(0.0, coins(), 0.0)

        PayManager.setTestResult(PayResult.SUCCESS)
        // The local coin count before paying, to show that the success result alone does not
        // change it.
        val local = User.getUser()!!.user_resource?.coin
        ShadowDialog.reset()
        // A second tap, this time with SUCCESS, creates a second recharge and posts exactly one
        // refresh.
        assertEquals(1, refreshes { tap(gold.findViewById(R.id.btn_charge)); waitUntil { recharges().size == 2 && answered() } })
        assertEquals(local, User.getUser()!!.user_resource?.coin)
        // Marks that second recharge paid; only then do the coins reach the server's count.
        server.markRechargePaid(lastRechargeId())
        // The first card is the highest sort: 550 coins.
        assertEquals(550.0, coins(), 0.0)
    }

    @Test
    fun chargeGoldWithoutPackagesOrWithARefusedRechargeStaysUsable() {
        signIn("13900000620")
        // The first package request gets code 0 with no data, so the first screen has no cards.
        server.answerNext("GET pay-packages", 0, null)
        val empty = Robolectric.buildActivity(ChargeGoldActivity::class.java).setup().get()
        // Tapping charge with no packages must leave the screen usable; the second screen then
        // gets the normal list.
        tap(empty.findViewById(R.id.btn_charge))
        val gold = Robolectric.buildActivity(ChargeGoldActivity::class.java).setup().get()
        waitUntil { gold.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount == 2 }
        // A refused request (Alipay) or an answer without the WeChat order ends the loading.
        for ((channel, code) in listOf(R.id.cl_ali to 500, R.id.cl_wx to 0)) {
            server.answerNext("POST pay/recharge", code, null)
            tap(gold.findViewById(channel))
            // Reset after selecting the channel and before the tap, so answered() tracks only the
            // charge request's dialog.
            ShadowDialog.reset()
            tap(gold.findViewById(R.id.btn_charge))
            waitUntil { answered() }
        }
        // Neither the refused request nor the empty answer left a recharge on the server.
        assertTrue(recharges().isEmpty())
    }

    @Test
    fun invitePageSharesThroughTheDialogAndCopiesTheLink() {
        signIn("13900000616")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = home.get()
        // Drains the intents the home started during setup, so that started() sees only the one
        // from the title bar tap.
        while (app.nextStartedActivity != null) continue
        tap(main.findViewById(R.id.title_bar_most_right))
        val page = Robolectric.buildActivity(CommonH5Activity::class.java, started(CommonH5Activity::class.java)).setup().get()
        assertEquals("https://portal.example/views/welfare/invite_friends", web(page).lastLoadedUrl)
        call(page, "open_invite", """{"title":"Join","desc":"Faster apps","link":"https://portal.example/r/606","type":"1"}""")
        val share = dialogOf<BottomDialog>(page).requireView()
        assertEquals(string(R.string.share_title1), share.findViewById<TextView>(R.id.invite_title2_text).text.toString())
        tap(share.findViewById(R.id.linearlayout_url))
        // The link from the open_invite parameters must be the clipboard's first item.
        assertEquals("https://portal.example/r/606", ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        tap(share.findViewById(R.id.linearlayout_wxhy))
        // The share row for that app shows the not-installed toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.share_wechat_not_installed) }
        // The home is destroyed because it is the only screen here kept in a controller.
        home.destroy()
    }

    @Test
    fun lotteryFromTheWelfareCentreTracksTheAwardAndCloses() {
        signIn("13900000617")
        val centre = Robolectric.buildActivity(WelfareCenterActivity::class.java).setup().get()
        call(centre, "open_lottery")
        val lottery = Robolectric.buildActivity(LotteryActivity::class.java, started(LotteryActivity::class.java)).setup().get()
        assertTrue(web(lottery).lastLoadedUrl.startsWith("https://service.example/views/lottery/index?tk=" + User.loginToken + "&"))
        // getAward runs on a worker thread, as a page call would.
        Thread { bridge(lottery).getAward() }.apply { start(); join() }
        // The event is recorded locally first; the next line waits until it also reaches the
        // server's reports, which are read while holding the server's lock.
        assertTrue(MobclickAgent.EVENTS.any { it.id == "lottery-button" })
        waitUntil { synchronized(server) { server.reports.any { it.contains("lottery-button") } } }
        Thread { bridge(lottery).closeLottery() }.apply { start(); join() }
        assertTrue(lottery.isFinishing)
        // closeLottery finishes only the lottery screen and leaves the centre open.
        assertFalse(centre.isFinishing)
    }

    companion object {
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            server = startBackend()
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
