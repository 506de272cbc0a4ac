/*
 * Robolectric tests that drive the app's buying screens (time cards, packages, devices, order
 * confirmation, coin top-up and the my-orders lists) against a BackendServer started once for the
 * whole class. Each test signs in with its own number, so orders and coins on the shared server do
 * not mix between tests. Helpers set up server-side state through the ApiService singleton
 * (coins100, buyOnServer, pack), then the tests build activities, tap views and follow the intents
 * the app starts. The app's screen flow is traced through follow, and rowOf and dialogOf wait for
 * views that appear only after layout or a fragment transaction.
 */
package com.talradex.quickback.ui.my.orders

import testsupport.offMain
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import app.api.ApiService
import app.buyservice.CardTypeAdapter
import app.order.adapter.tab.PaidOrdersFragment
import app.order.adapter.tab.UnpaidOrdersFragment
import app.pay.PayManager
import app.pay.callback.PayResult
import app.ui.BottomDialog
import backend.BackendServer
import com.talradex.quickback.R
import com.talradex.quickback.model.CardType
import com.talradex.quickback.model.OrderRecord
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.buyservice.BuyServiceActivity
import com.talradex.quickback.ui.buyservice.ConfirmOrderActivity
import com.talradex.quickback.ui.device.BuyDevicesActivity
import com.talradex.quickback.ui.evlevan.EvleVanActivity
import com.talradex.quickback.ui.my.BuyAuthTimeActivity
import com.talradex.quickback.ui.my.MyActivity
import com.talradex.quickback.ui.servicedetail.PackageDetailActivity
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.signIn
import testsupport.startBackend
import testsupport.tap
import testsupport.toastText
import testsupport.waitUntil
import java.time.Duration

/** The order jobs (buy time, a package, devices; confirm and pay; top-up; my orders) against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    /**
     * The same ApiService instance the app uses, so calls made here share its signed-in session
     * with the screens under test.
     */
    private val api = ApiService.getInstance()
    /**
     * Robolectric's shadow of the application; its nextStartedActivity removes the intent it
     * returns, so each started screen can be read only once.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Sticky events outlive a test on the default EventBus; clearing them keeps an order list
     * posted by an earlier test from reaching this one's screens.
     */
    @Before
    fun noOrderListOfAnotherTest() = EventBus.getDefault().removeAllStickyEvents()

    /**
     * Resets the payment result so a SUCCESS set by one test does not make the next test's
     * payments succeed.
     */
    @After
    fun unpaid() = PayManager.setTestResult(null)

    /** Opens the screen the app just started, with the intent it started it with. */
    private fun <T : Activity> follow(cls: Class<T>, intent: Intent = app.nextStartedActivity): T {
        // Fails at once if the app started a different screen than the test expects, before any
        // view lookup on the wrong activity.
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun rowOf(rv: RecyclerView, position: Int): View {
        // The list lays out on a frame: the test clock moves a frame at a time until the row is there.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); rv.findViewHolderForAdapterPosition(position) != null }
        // Safe to unwrap: the wait above returns only once this holder exists.
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun dialogOf(a: FragmentActivity): BottomDialog {
        // A dialog fragment is added before its dialog shows, so the wait checks isShowing rather
        // than only the fragment's presence.
        waitUntil { a.supportFragmentManager.fragments.any { it is BottomDialog && it.dialog?.isShowing == true } }
        // The newest BottomDialog is the last one added to the fragment manager.
        return a.supportFragmentManager.fragments.filterIsInstance<BottomDialog>().last()
    }

    /**
     * Throws if the answer has no data or no items, which fails the calling test.
     */
    private fun orders() = runBlocking { api.getUserOrders().data!!.items!! }

    /** 100 coins from a paid gold recharge, then the user-info refresh the app makes on "updateuserinfoevent". */
    private fun coins100() = offMain {
        // Creates a recharge and has the server mark it paid, so the coins arrive without going
        // through a payment screen.
        server.markRechargePaid(api.createRecharge(mapOf("pay_type" to 1, "pay_package_id" to 21)).data!!.id!!)
        User.setUser(api.getUserInfo("").data!!)
    }

    private fun buyOnServer(order: Map<String, Any>) = offMain {
        // Creating the order and then asking for its payment settles it on the server from the
        // user's coins.
        api.getOrderPayment(api.createUserOrder(order).data!!.id!!)
        // Refreshes the cached user so screens opened afterwards see the new coins and remaining
        // time.
        User.setUser(api.getUserInfo("").data!!)
    }

    /**
     * first throws if the package list has no package with this id.
     */
    private fun pack(id: Int) = runBlocking { api.getPackageList().data!!.items.first { it.id == id } }

    /** Buy time → pay → confirm order → too few coins → the dialog's confirm → top-up with the order. */
    private fun orderWithTooFewCoins(): Pair<BuyAuthTimeActivity, ConfirmOrderActivity> {
        val buy = Robolectric.buildActivity(BuyAuthTimeActivity::class.java).setup().get()
        // Waiting for 10 makes sure the default card is loaded and picked before going on; the
        // user has no coins, so the order cannot be paid.
        waitUntil { text(buy, R.id.tv_sum) == "10" }
        tap(buy.findViewById(R.id.cl_next))
        val confirm = follow(ConfirmOrderActivity::class.java)
        tap(confirm.findViewById(R.id.cl_next))
        tap(dialogOf(confirm).requireView().findViewById(R.id.tv_buy))
        // Both screens are returned so callers can check that paying later finishes them.
        return buy to confirm
    }

    @Test
    fun buyTimeShowsTheCardsPicksTheDefaultAndNeedsACard() {
        signIn(server, "13900000701")
        val buy = Robolectric.buildActivity(BuyAuthTimeActivity::class.java).setup().get()
        // A freshly signed-in user starts with no coins.
        assertEquals("可用金币0", text(buy, R.id.tv_have_gold))
        waitUntil { text(buy, R.id.tv_sum) == "10" }
        val cards = buy.findViewById<RecyclerView>(R.id.rv_item_authtimes)
        tap(rowOf(cards, 1))
        // The second card replaces the default one: the sum goes from 10 to 27.
        assertEquals("27", text(buy, R.id.tv_sum))
        // Only the tapped card stays selected.
        assertEquals(listOf(false, true, false), (cards.adapter as CardTypeAdapter).cards.map { it.is_select })
        tap(buy.findViewById(R.id.cl_next))
        val order = app.nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, order.component?.className)
        assertEquals("27", order.getStringExtra("totalPrice"))
        assertEquals(2, (order.getSerializableExtra("mCard") as CardType).id)

        // With time left no card is picked for the user, and paying needs one.
        coins100()
        // Buying card 1 on the server gives the user time left, which changes how the screen picks
        // cards.
        buyOnServer(mapOf("card_type_id" to 1, "type" to 4))
        val again = Robolectric.buildActivity(BuyAuthTimeActivity::class.java).setup().get()
        val cards2 = again.findViewById<RecyclerView>(R.id.rv_item_authtimes)
        tap(rowOf(cards2, 0))
        // With time left nothing is preselected; the first tap picks the 10 card, and a second tap
        // on the same row unpicks it, leaving 0.
        assertEquals("10", text(again, R.id.tv_sum))
        tap(rowOf(cards2, 0))
        assertEquals("0", text(again, R.id.tv_sum))
        tap(again.findViewById(R.id.cl_next))
        assertEquals("请选择时长", toastText())
        // The refusal shows a toast and no screen is started.
        assertEquals(null, app.nextStartedActivity)
    }

    @Test
    fun buyAPackageFromPackageDetailOrAddApp() {
        signIn(server, "13900000702")
        val detail = Robolectric.buildActivity(PackageDetailActivity::class.java, Intent().putExtra("packList", pack(11))).setup().get()
        tap(detail.findViewById(R.id.cl_next))
        val buy = follow(BuyServiceActivity::class.java)
        assertEquals("Basic pack", text(buy, R.id.tv_package_name))
        assertEquals("30", text(buy, R.id.tv_package_price))
        // No service yet: the base service (the default card) comes with the package.
        assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.no_service_tips).visibility)
        // Package 11 at 30 plus the default card at 10 gives 40.
        waitUntil { text(buy, R.id.tv_sum) == "40" }
        tap(buy.findViewById(R.id.cl_next))
        val order = app.nextStartedActivity
        assertEquals(1, order.getIntExtra("type", 0))
        assertEquals(11, order.getIntExtra("packageId", 0))
        // The default card id travels with the order even though the user did not tap it.
        assertEquals(1, (order.getSerializableExtra("mCard") as CardType).id)

        // Add app hands the packages as "packList".
        val fromAddApp = Robolectric.buildActivity(BuyServiceActivity::class.java, Intent().putExtra("packList", arrayListOf(pack(13)))).setup().get()
        assertEquals("Media pack", text(fromAddApp, R.id.tv_package_name))
    }

    @Test
    fun thePriceAddsThePickedCardToThePackage() {
        signIn(server, "13900000703")
        coins100()
        // Buying package 11 with card 1 leaves the user with a service, so package 12 is shown
        // without a preselected card.
        buyOnServer(mapOf("app_packages" to listOf(11), "card_type_id" to 1, "type" to 5))
        val buy = Robolectric.buildActivity(BuyServiceActivity::class.java, Intent().putExtra("packageX", pack(12))).setup().get()
        // The service and its time left are shown; no card is picked.
        assertEquals(User.user.user_resource!!.expired_at, text(buy, R.id.tv_service_time))
        // Package 12 alone is 50.
        waitUntil { text(buy, R.id.tv_sum) == "50" }
        val cards = buy.findViewById<RecyclerView>(R.id.rv_time)
        tap(rowOf(cards, 0))
        // Adding the first card (10) gives 60, which the remaining coins still cover.
        assertEquals("60", text(buy, R.id.tv_sum))
        assertEquals(View.GONE, buy.findViewById<View>(R.id.iv_gold_not_enough).visibility)
        tap(rowOf(cards, 1))
        // Switching to the second card (27) gives 77, more than the balance, so the warning icon
        // shows.
        assertEquals("77", text(buy, R.id.tv_sum))
        assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.iv_gold_not_enough).visibility)
        tap(rowOf(cards, 1))
        // Tapping the selected card again unpicks it and returns to the package price.
        assertEquals("50", text(buy, R.id.tv_sum))
        tap(buy.findViewById(R.id.cl_next))
        val order = app.nextStartedActivity
        assertEquals(2, order.getIntExtra("type", 0))
        // With no card picked the order carries no mCard extra.
        assertEquals(null, order.getSerializableExtra("mCard"))
    }

    @Test
    fun buyServiceWithoutCardsOrRemainingTimeStillPrices() {
        signIn(server, "13900000710")
        // No card list, or an empty one: the package is priced alone.
        for (cards in listOf(null, JsonParser.parseString("""{"items":[]}"""))) {
            // The queued answer replaces the server's card list for the next amount request only,
            // so each loop pass tests one shape.
            server.answerNext("POST card-types/getamount", 0, cards)
            val buy = Robolectric.buildActivity(BuyServiceActivity::class.java, Intent().putExtra("packageX", pack(11))).setup().get()
            waitUntil { text(buy, R.id.tv_sum) == "30" }
        }
        // With a service, an answer without the seconds left is reported instead of ending the app.
        coins100()
        buyOnServer(mapOf("app_packages" to listOf(11), "card_type_id" to 1, "type" to 5))
        // An empty JSON object answers the time-left request without its seconds field.
        server.answerNext("GET users/expiration-time", 0, JsonObject())
        val buy = Robolectric.buildActivity(BuyServiceActivity::class.java, Intent().putExtra("packageX", pack(12))).setup().get()
        waitUntil { toastText() == "其他错误" }
        // The package price is still shown after the error.
        assertEquals("50", text(buy, R.id.tv_sum))
    }

    @Test
    fun buyDevicesPricedByTheServer() {
        signIn(server, "13900000704")
        val buy = Robolectric.buildActivity(BuyDevicesActivity::class.java).setup().get()
        val devices = buy.findViewById<RecyclerView>(R.id.rv_device)
        // The wait covers both the device list (four rows) and the base price from the server
        // before any tap.
        waitUntil { devices.adapter!!.itemCount == 4 && text(buy, R.id.tv_sum) == "10" }
        // One Android device for the default month: 10 + 5.
        tap(rowOf(devices, 0).findViewById(R.id.amount_plus))
        // The sum changes only after the server's price answer arrives, hence the wait.
        waitUntil { text(buy, R.id.tv_sum) == "15" }
        tap(buy.findViewById(R.id.cl_next))
        val confirm = follow(ConfirmOrderActivity::class.java)
        // The device order reaches the confirmation screen with type 6 and only the one chosen
        // device row.
        assertEquals(6, confirm.intent.getIntExtra("type", 0))
        assertEquals("15", text(confirm, R.id.tv_sum))
        assertEquals(1, confirm.findViewById<RecyclerView>(R.id.rv_device).adapter!!.itemCount)
    }

    @Test
    fun aRefusedDevicePriceEndsTheLoading() {
        signIn(server, "13900000711")
        val buy = Robolectric.buildActivity(BuyDevicesActivity::class.java).setup().get()
        val devices = buy.findViewById<RecyclerView>(R.id.rv_device)
        waitUntil { devices.adapter!!.itemCount == 4 }
        server.answerNext("POST user-orders/get-price", 500, null)
        // Clearing the latest dialog makes the check below see the loading dialog opened by this
        // tap, not one from an earlier screen.
        ShadowDialog.reset()
        tap(rowOf(devices, 0).findViewById(R.id.amount_plus))
        // The 500 answer must still dismiss the loading dialog.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    @Test
    fun confirmOrderWaitsForCoinsThenPaysFromTheServerBalance() {
        signIn(server, "13900000705")
        val (buy, poor) = orderWithTooFewCoins()
        val topUp = app.nextStartedActivity
        assertEquals(EvleVanActivity::class.java.name, topUp.component?.className)
        val unpaid = orders().single()
        // The unpaid order stays at pay status 1 and is handed to the top-up screen.
        assertEquals(1, unpaid.payStatus)
        assertEquals(unpaid.id, (topUp.getSerializableExtra("data") as OrderRecord).id)

        coins100()
        // Reopening the confirmation with the same intent repeats the order now that the user
        // holds 100 coins.
        val rich = Robolectric.buildActivity(ConfirmOrderActivity::class.java, poor.intent).setup().get()
        tap(rich.findViewById(R.id.cl_next))
        waitUntil { rich.isFinishing }
        assertTrue(buy.isFinishing)
        // After paying, the server holds two orders: the earlier one still at status 1 and one at
        // status 2.
        assertEquals(listOf(1, 2), orders().map { it.payStatus }.sorted())
        val user = runBlocking { api.getUserInfo("").data!! }
        // 100 coins minus the 10 card leaves 90.
        assertEquals("90", user.user_resource!!.coin)
        assertTrue(user.expired_time!! > 0)
    }

    @Test
    fun topUpAnswersUnpaidThenPaysTheHandedOrder() {
        signIn(server, "13900000706")
        val (_, poor) = orderWithTooFewCoins()
        val topUp = follow(EvleVanActivity::class.java)
        // Two recharge packages must be listed before buy can open the channel dialog.
        waitUntil { topUp.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount == 2 }
        // Opens the channel dialog, picks the Ali channel and returns the confirm button without
        // tapping it.
        fun pay(): View {
            tap(topUp.findViewById(R.id.btn_buy))
            val channel = dialogOf(topUp).requireView()
            tap(channel.findViewById(R.id.rbtn_pay_ali))
            return channel.findViewById(R.id.btn_pay_comfirm)
        }
        tap(pay())
        // With no test result set the payment ends as cancelled and the order stays unpaid.
        waitUntil { toastText() == "支付取消" }
        assertEquals(listOf(1), orders().map { it.payStatus })

        PayManager.setTestResult(PayResult.SUCCESS)
        // performClick returns true only when a click listener ran.
        assertTrue(pay().performClick())
        // The payment service credits the recharge before the app's answer runs on the (paused) main thread.
        val end = System.nanoTime() + 10_000_000_000
        // Two recharge records are expected: the cancelled attempt and this one.
        while (runBlocking { api.getRechargeRecords().data!!.items.size } < 2 && System.nanoTime() < end) Thread.sleep(20)
        // The recharge id is read from the newest record's tradeNo after its first 15 characters;
        // marking it paid lets the top-up finish.
        server.markRechargePaid(runBlocking { api.getRechargeRecords().data!!.items.first().tradeNo!!.drop(15).toInt() })
        waitUntil { topUp.isFinishing }
        assertTrue(poor.isFinishing)
        // Once the recharge is paid, the order handed to top-up is paid too.
        assertEquals(listOf(2), orders().map { it.payStatus })
    }

    @Test
    fun topUpWithoutPackagesOffersNoPayment() {
        signIn(server, "13900000712")
        // A null package list makes the screen report an error and keeps its list empty.
        server.answerNext("GET pay-packages", 0, null)
        val topUp = Robolectric.buildActivity(EvleVanActivity::class.java).setup().get()
        waitUntil { toastText() == "其他错误" }
        tap(topUp.findViewById(R.id.btn_buy))
        // With nothing to buy, the buy button opens no payment dialog.
        assertTrue(topUp.supportFragmentManager.fragments.none { it is BottomDialog })
    }

    private fun myOrders(): Triple<MyOredersActivity, RecyclerView, RecyclerView> {
        val me = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        tap(me.findViewById(R.id.tv_my_orders))
        val my = follow(MyOredersActivity::class.java)
        // Selecting the second tab makes sure both order fragments are created.
        tap(my.findViewById<TabLayout>(R.id.my_orders_tab).getTabAt(1)!!.view)
        // Both fragments use the same list view id, so one lookup serves the paid and the unpaid
        // list.
        fun list(f: Fragment) = f.requireView().findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list)
        val fragments = my.supportFragmentManager.fragments
        return Triple(my, list(fragments.filterIsInstance<PaidOrdersFragment>().single()), list(fragments.filterIsInstance<UnpaidOrdersFragment>().single()))
    }

    @Test
    fun myOrdersSplitsPaidAndUnpaid() {
        signIn(server, "13900000707")
        coins100()
        buyOnServer(mapOf("card_type_id" to 1, "type" to 4))
        runBlocking {
            api.createUserOrder(mapOf("card_type_id" to 2, "type" to 4))
            api.createUserOrder(mapOf("card_type_id" to 3, "type" to 4))
        }
        val (_, paid, unpaid) = myOrders()
        // Waiting on the total first avoids reading the counts while one list is still loading.
        waitUntil { paid.adapter!!.itemCount + unpaid.adapter!!.itemCount == 3 }
        assertEquals(1, paid.adapter!!.itemCount)
        assertEquals(2, unpaid.adapter!!.itemCount)
    }

    @Test
    fun anUnpaidOrderShowsItsDetailAndPaysWithCoins() {
        signIn(server, "13900000708")
        coins100()
        runBlocking {
            api.createUserOrder(mapOf("app_packages" to listOf(11), "os_types" to listOf(mapOf("type" to 1, "num" to 1)), "card_type_id" to 1, "type" to 6))
            api.createUserOrder(mapOf("card_type_id" to 2, "type" to 4))
        }
        val (my, _, unpaid) = myOrders()
        waitUntil { unpaid.adapter!!.itemCount == 2 }
        // Position 1 holds the device order created first, as the x1 count and its single bind row
        // show.
        tap(rowOf(unpaid, 1))
        val detail = follow(OrderDetailActivity::class.java)
        val order = detail.intent.getSerializableExtra("data") as OrderRecord
        assertEquals("x1", text(detail, R.id.tv_num_piece))
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.rv_bind).adapter!!.itemCount)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.cl_aut_time).visibility)
        assertTrue(text(detail, R.id.tv_info_create_time).contains(order.createdAt!!))
        tap(detail.findViewById(R.id.cl_next))
        // The user holds 100 coins, so the detail pays directly and closes together with my
        // orders.
        waitUntil { detail.isFinishing }
        assertTrue(my.isFinishing)

        // Back in my orders, the other one is paid from its row.
        val (again, paid2, unpaid2) = myOrders()
        waitUntil { paid2.adapter!!.itemCount == 1 && unpaid2.adapter!!.itemCount == 1 }
        tap(rowOf(unpaid2, 0).findViewById(R.id.bt_my_order_buy))
        waitUntil { again.isFinishing }
        // Paying from the row also closes my orders; afterwards both orders are at status 2.
        assertEquals("购买成功", toastText())
        assertEquals(listOf(2, 2), orders().map { it.payStatus })
    }

    @Test
    fun tooFewCoinsOpenTopUpOrAreRefused() {
        signIn(server, "13900000709")
        runBlocking { api.createUserOrder(mapOf("card_type_id" to 1, "type" to 4)) }
        val (_, _, unpaid) = myOrders()
        waitUntil { unpaid.adapter!!.itemCount == 1 }
        tap(rowOf(unpaid, 0))
        val detail = follow(OrderDetailActivity::class.java)
        tap(detail.findViewById(R.id.cl_next))
        // Without coins the detail's pay opens top-up instead of paying.
        assertEquals(EvleVanActivity::class.java.name, app.nextStartedActivity.component?.className)
        // The row's pay button has no check of its own: the stand-in refuses and the button comes back.
        val button = rowOf(unpaid, 0).findViewById<View>(R.id.bt_my_order_buy)
        assertTrue(button.performClick())
        // The button is disabled while its request runs and enabled again once the server refuses.
        assertFalse(button.isEnabled)
        waitUntil { button.isEnabled }
        assertEquals(listOf(1), orders().map { it.payStatus })
    }

    companion object {
        /**
         * Shared by every test and set before the first one runs.
         */
        lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            server = startBackend()
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
