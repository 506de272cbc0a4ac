/*
 * Shows the user's orders in two tabs on a ViewPager and fetches the order list once, when the
 * screen is created. The fetched items go into a UserInfoEvent tagged "orderlistupdataevent". That
 * event is posted as a sticky greenrobot EventBus event, so subscribers that register after the
 * post still receive the latest list.
 */
package com.talradex.quickback.ui.my.orders

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import app.api.ApiService
import app.base.BaseFragment
import app.base.launch
import app.order.adapter.tab.PaidOrdersFragment
import app.order.adapter.tab.UnpaidOrdersFragment
import app.order.adapter.tab.TabPagerAdapter
import app.util.logError
import app.event.UserInfoEvent
import app.event.EventBus

class MyOredersActivity : BaseActivity() {

    private lateinit var tabLayout: TabLayout
    /**
     * Titles match tabFragments by position: index 0 is PaidOrdersFragment and index 1 is
     * UnpaidOrdersFragment, so both lists must keep the same length and order.
     */
    private val tabTitles = listOf("已支付", "未支付")
    private val tabFragments: List<BaseFragment> = listOf(PaidOrdersFragment(),UnpaidOrdersFragment())
    override fun getLayoutId(): Int = R.layout.activity_my_orders

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabLayout = findViewById(R.id.my_orders_tab)


        val pagerAdapter = TabPagerAdapter(this, tabTitles,tabFragments,supportFragmentManager)
        findViewById<ViewPager>(R.id.my_orders_viewpager).adapter = pagerAdapter

        // setupWithViewPager builds its tabs from the pager's adapter, so the adapter is attached
        // first.
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.my_orders_viewpager))

        //获取订单列表，通过 orderlistupdataevent 事件发送出去
        launch({
            val resp = ApiService.getInstance().getUserOrders()
            val result = ArrayList<Any>()
            // If data or items is null, this line throws and no event is posted.
            result.addAll(resp.data?.items!!)
            val event = UserInfoEvent("orderlistupdataevent",result)
            // A sticky post keeps the last event, so tab fragments created later can still read
            // it.
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(event)
        },
            {e ->
                logError("gitOrderList() ${e.message}")
            })
    }

}
