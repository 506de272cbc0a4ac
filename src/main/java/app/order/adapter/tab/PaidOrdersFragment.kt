/*
 * Shows paid orders in a RecyclerView. A sticky UserInfoEvent of type orderlistupdataevent carries
 * the order list, which is filtered and copied into paidOrders, the same list that
 * PaidOrderAdapter reads. The fragment registers on the event bus in onViewCreated, after the
 * adapter is attached, and unregisters in onDestroy. Tapping a row opens OrderDetailActivity with
 * that order as a Serializable extra.
 */
package app.order.adapter.tab

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import com.talradex.quickback.R
import com.talradex.quickback.model.OrderRecord
import com.talradex.quickback.model.PackageInfo
import com.talradex.quickback.ui.my.orders.OrderDetailActivity
import com.talradex.quickback.widget.MediumBoldTextView
import app.event.UserInfoEvent
import app.event.EventBus as EventBusHelper
import java.io.Serializable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PaidOrdersFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_paid_orders
    /**
     * Shared by reference with PaidOrderAdapter, so it is changed in place rather than reassigned;
     * the adapter sees new rows only through this same instance.
     */
    private val paidOrders: MutableList<OrderRecord> = mutableListOf()

    /**
     * requireView throws if the view is gone, so this is only reached through a Runnable posted to
     * the list itself.
     */
    private fun notifyAdapterChanged() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list)
        val adapter = recyclerView.adapter
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * sticky = true delivers the last posted event when the fragment registers, so a list
     * published before this view existed is still shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpData(update: UserInfoEvent) {
        when (update.type) {
            "orderlistupdataevent" -> {
                val data = update.data as List<OrderRecord>
                // Keeps only records with status 1 and payStatus 2. For example, of (1,2), (1,1)
                // and (0,2), only the first stays.
                val allRecords = data.filter { (it.status == 1) && (it.payStatus == 2)}
                // Replaces the rows (a sticky event comes again); this is the list the adapter reads, so a notify is
                // enough to show them.
                paidOrders.clear(); paidOrders.addAll(allRecords)
                // Posting defers the notify to a later turn of the main thread. If the view is
                // null, nothing is notified, but paidOrders still holds the rows for the adapter
                // that onViewCreated creates.
                view?.findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list)?.post {
                    notifyAdapterChanged()
                }
            }
            else -> {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is given paidOrders itself, so rows stored by an earlier event appear as
        // soon as it is attached.
        val adapter = PaidOrderAdapter(paidOrders)
        requireView().findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.fragment_my_orders_paid_list).layoutManager = LinearLayoutManager(context)
        //点击item跳转到OrderDetailActivity
        adapter.setOnItemClickListener { position ->
            val intent = Intent(activity, OrderDetailActivity::class.java)
            // position is the one captured at bind time, and it indexes paidOrders because the
            // adapter reads that same list.
            intent.putExtra("data", paidOrders[position] as Serializable)

            // 调用startActivity
            startActivity(intent)
        }
            // 注册事件总线
        EventBusHelper.register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }





    class PaidOrderAdapter(private val orders: List<OrderRecord>) :
        RecyclerView.Adapter<PaidOrderAdapter.OrderViewHolder>() {
        private var itemClickListener: ((position: Int) -> Unit)? = null

        inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val packageInfos = mutableListOf<PackageInfo>()
            val packageInfoAdapter = PackageInfoAdapter(mutableListOf())
            fun bind(order: OrderRecord) {
                itemView.findViewById<TextView>(R.id.tv_orders_id).text = "订单编号 ${order.orderNo}"
                itemView.findViewById<TextView>(R.id.tv_my_order_create).text = order.createdAt
                // Type values outside 1–6 have no branch, so for them the tag keeps whatever text
                // the view already holds.
                when (order.type) {
                    1 -> itemView.findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加基础服务"
                    2 -> itemView.findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加服务"
                    3 -> itemView.findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加设备"
                    4 -> itemView.findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加时间"
                    5 -> itemView.findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加服务和时长"
                    6 -> itemView.findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加设备和时长"
                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_paid_order, parent, false)
            return OrderViewHolder(view)
        }

        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            holder.bind(orders[position])
            // The listener is looked up at click time, so setting it after binding still works;
            // the position passed is the one from this bind.
            holder.itemView.setOnClickListener { view -> itemClickListener?.invoke(position) }
        }

        override fun getItemCount(): Int = orders.size
        fun setOnItemClickListener(listener: (position: Int) -> Unit) {
            itemClickListener = listener
        }
    }

    /**
     * Shows each PackageInfo's title in item_package_info. Binding goes through findViewById, so
     * the plain RecyclerView.ViewHolder type suffices.
     */
    class PackageInfoAdapter(private var packageInfos: List<PackageInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_package_info, parent, false)
            return PackageInfoAdapter.PackageViewHolder(view)
        }

        override fun getItemCount(): Int {
           return packageInfos.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val packageInfo = packageInfos[position]
            holder.itemView.findViewById<TextView>(R.id.tv_name).text = packageInfo.title

        }

        class PackageViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }
}
