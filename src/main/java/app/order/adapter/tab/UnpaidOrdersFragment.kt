/*
 * Shows a filtered list of orders that is fed by event bus subscriptions. The fragment attaches an
 * adapter over its own orders list and registers for UserInfoEvent. On an order-list event it
 * refills that list and posts a refresh to the RecyclerView. A row tap opens the order detail
 * screen, with that row's order passed as a Serializable extra.
 */
package app.order.adapter.tab

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.event.EventBus as EventBusHelper
import app.event.UserInfoEvent
import com.talradex.quickback.R
import com.talradex.quickback.model.OrderRecord
import com.talradex.quickback.ui.my.orders.OrderDetailActivity
import java.io.Serializable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lists orders whose status and payStatus are both 1. Rows come only from order list events, never
 * from a load here.
 */
class UnpaidOrdersFragment : BaseFragment() {
    /**
     * The one list the adapter holds; it is cleared and refilled in place, never replaced, so the
     * adapter always sees the current rows.
     */
    private val orders = mutableListOf<OrderRecord>()

    private fun refreshList() {
        // notifyDataSetChanged redraws every row, since the whole list is replaced on each event.
        val  adapter = requireView().findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list).adapter
        adapter?.notifyDataSetChanged()
    }
    override fun getLayoutResId() = R.layout.fragment_my_orders_paid


    override fun onDestroy() {
        super.onDestroy()
        // The event bus is left only in onDestroy, after the view is gone, so an event arriving in
        // between finds view null and only updates the list.
        EventBusHelper.unregister(this)
    }

    // 运行在主线程
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdata(event: UserInfoEvent) {
        // Other UserInfoEvent types are ignored; the type string must match exactly.
        if (event.type == "orderlistupdataevent"){
           // The cast checks only the list itself, not its element type, so a wrong payload fails
           // later, when a row is used.
           var result = event.data as MutableList<OrderRecord>
            // Only orders with status 1 and payStatus 1 are kept; an event whose list has none of
            // them leaves the screen empty.
            orders.clear(); orders.addAll(result.filter {
                (it.status== 1 && it.payStatus==1)
            })
            // When there is no view, nothing is posted, but the list still holds the new rows and
            // the adapter built in onViewCreated shows them.
            view?.findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list)?.post { refreshList() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter keeps this same list, so adding to orders and then notifying is what updates
        // the rows.
        var adapter : UnPaidOrdersAdapter = UnPaidOrdersAdapter(orders)
        requireView().findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list).also {
            recyclerView->
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(context)
        }
        // The position indexes the fragment's own list, which is the same list the adapter shows.
        adapter.setOnItemClickListener( fun(position: Int){
            var intent = Intent(activity, OrderDetailActivity::class.java)
            // The cast to Serializable throws at run time if OrderRecord does not implement it.
            intent.putExtra("data", orders[position]as Serializable)
            startActivity(intent)
        })
        // Registered only after the adapter is attached, so an incoming event always finds the
        // list wired.
        EventBusHelper.register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
