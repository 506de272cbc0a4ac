package com.talradex.quickback.ui.member

import testsupport.waitUntil
import testsupport.tap
import testsupport.toastText
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.api.ApiService
import app.buyservice.CardTypeAdapter
import app.order.adapter.tab.PaidOrdersFragment
import app.order.adapter.tab.PaidOrdersFragment2
import app.ui.BottomDialog
import app.web.bridge.JsBridge
import com.talradex.quickback.ui.buyservice.ConfirmOrderActivity
import com.talradex.quickback.ui.evlevan.EvleVanActivity
import com.talradex.quickback.ui.my.BuyAuthTimeActivity
import com.talradex.quickback.ui.my.orders.MyOredersActivity
import com.talradex.quickback.ui.welfare.WelfareCenterActivity
import app.event.UserInfoEvent
import app.net.RetrofitClient
import app.pay.PayManager
import app.pay.callback.PayResult
import app.util.Crypto
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.talradex.quickback.widget.CustomRadioButton
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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

/** The purchase and order jobs through their screens, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    private val api = ApiService.getInstance()

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun signIn(mobile: String) = runBlocking {
        api.getMobileCode(mapOf("mobile" to mobile, "type" to "1", "country_code" to "+86"))
        api.register(mapOf("type" to 1, "country_code" to "+86", "mobile" to mobile, "password" to Crypto.encrypt("pw"), "mobile_code" to server.lastCode(mobile)))
        val login = api.login(mapOf("type" to 1, "mobile" to mobile, "password" to Crypto.encrypt("pw"))).data!!
        User.setLoginToken(login.token!!)
        User.setUser(login.user!!)
    }

    private fun expiry() = runBlocking { api.getUserInfo("").data!!.expired_time }

    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private inline fun <reified T : DialogFragment> dialogOf(a: FragmentActivity): T {
        waitUntil { a.supportFragmentManager.fragments.any { it is T && it.dialog?.isShowing == true } }
        return a.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    private fun orders() = runBlocking { api.getUserOrders().data!!.items!! }

    @After
    fun unpaid() = PayManager.setTestResult(null)

    @Test
    fun memberCentreRechargesUnpaidThenTheServerGrantsTheTime() {
        signIn("13900000601")
        val before = expiry()
        val member = Robolectric.buildActivity(MemberActivity::class.java).setup().get()
        val cards = member.findViewById<RecyclerView>(R.id.rv_card)
        waitUntil { (cards.adapter?.itemCount ?: 0) > 0 }
        member.findViewById<CustomRadioButton>(R.id.rb_ali).isChecked = true
        tap(member.findViewById(R.id.bt_play))
        waitUntil { toastText() == string(R.string.pay_payment_cancel) }
        assertEquals("", runBlocking { api.getRechargeRecords().data!!.items.first().payTimeAt })
        assertEquals(before, expiry())

        val events = object {
            var type: String? = null
            @Subscribe fun on(e: UserInfoEvent) { type = e.type }
        }
        EventBus.getDefault().register(events)
        PayManager.setTestResult(PayResult.SUCCESS)
        tap(member.findViewById(R.id.bt_play))
        waitUntil { member.isFinishing }
        EventBus.getDefault().unregister(events)
        assertEquals("updateuserinfoevent", events.type)
        // The stand-in's trade number ends in the recharge id after "RC" and the 13-digit time.
        server.markRechargePaid(runBlocking { api.getRechargeRecords().data!!.items.first().tradeNo!!.drop(15).toInt() })
        assertTrue(expiry()!! > before!!)
    }

    @Test
    fun buyTimeOrderWaitsForCoinsThenPaysFromTheServerBalance() {
        signIn("13900000602")
        val buy = Robolectric.buildActivity(BuyAuthTimeActivity::class.java).setup().get()
        waitUntil { buy.findViewById<TextView>(R.id.tv_sum).text.toString() == "10" }
        // Picking another card and back leaves one card selected.
        val cards = buy.findViewById<RecyclerView>(R.id.rv_item_authtimes)
        waitUntil { cards.findViewHolderForAdapterPosition(1) != null }
        tap(cards.findViewHolderForAdapterPosition(1)!!.itemView)
        tap(cards.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(1, (cards.adapter as CardTypeAdapter).cards.count { it.is_select })
        tap(buy.findViewById(R.id.cl_next))
        val order = app.nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, order.component?.className)

        val poor = Robolectric.buildActivity(ConfirmOrderActivity::class.java, order).setup().get()
        tap(poor.findViewById(R.id.cl_next))
        tap(dialogOf<BottomDialog>(poor).requireView().findViewById(R.id.tv_buy))
        assertEquals(EvleVanActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertEquals(listOf(1), orders().map { it.payStatus })

        // 100 coins from a paid gold recharge, seen by the app after its user-info refresh.
        server.markRechargePaid(runBlocking { api.createRecharge(mapOf("pay_type" to 1, "pay_package_id" to 21)).data!!.id!! })
        runBlocking { User.setUser(api.getUserInfo("").data!!) }
        val rich = Robolectric.buildActivity(ConfirmOrderActivity::class.java, order).setup().get()
        tap(rich.findViewById(R.id.cl_next))
        waitUntil { rich.isFinishing }
        assertEquals(listOf(1, 2), orders().map { it.payStatus }.sorted())
        assertEquals("90", runBlocking { api.getUserInfo("").data!!.user_resource!!.coin!!.toDouble().toInt().toString() })
    }

    @Test
    fun myOrdersSplitsPaidAndUnpaid() {
        signIn("13900000603")
        server.markRechargePaid(runBlocking { api.createRecharge(mapOf("pay_type" to 1, "pay_package_id" to 21)).data!!.id!! })
        runBlocking {
            api.getOrderPayment(api.createUserOrder(mapOf("card_type_id" to 1, "type" to 4)).data!!.id!!)
            api.createUserOrder(mapOf("card_type_id" to 2, "type" to 4))
            api.createUserOrder(mapOf("card_type_id" to 3, "type" to 4))
        }
        val my = Robolectric.buildActivity(MyOredersActivity::class.java).setup().get()
        fun rows(f: androidx.fragment.app.Fragment) = f.requireView().findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list).adapter!!.itemCount
        val paid = my.supportFragmentManager.fragments.filterIsInstance<PaidOrdersFragment>().single()
        val unpaid = my.supportFragmentManager.fragments.filterIsInstance<PaidOrdersFragment2>().single()
        waitUntil { rows(paid) + rows(unpaid) == 3 }
        assertEquals(1, rows(paid))
        assertEquals(2, rows(unpaid))
    }

    @Test
    fun welfarePageUrlAndBridgeAnswers() {
        signIn("13900000604")
        val page = Robolectric.buildActivity(WelfareCenterActivity::class.java).setup().get()
        val web = shadowOf(page.findViewById<WebView>(R.id.web_view))
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("https://service.example/views/benefit/index?tk=" + User.loginToken + "&"))
        assertTrue(web.lastLoadedUrl.endsWith("&logined=logined"))
        val bridge = web.getJavascriptInterface("android") as JsBridge
        bridge.callApi("r1", "get_user_info", "{}")
        waitUntil { web.lastEvaluatedJavascript?.startsWith("androidCallbackMessage(\"r1\"") == true }
        assertTrue(web.lastEvaluatedJavascript.contains("13900000604"))
        bridge.callApi("r2", "get_machine_info", "{}")
        waitUntil { web.lastEvaluatedJavascript?.startsWith("androidCallbackMessage(\"r2\"") == true }
        assertTrue(web.lastEvaluatedJavascript.contains("\"app-type\":\"7\""))

        val member = Robolectric.buildActivity(MemberActivity::class.java).setup().get()
        tap(member.findViewById(R.id.ll_link))
        assertEquals("https://portal.example/views/h5/org_custom", app.nextStartedActivity.getStringExtra("url"))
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
