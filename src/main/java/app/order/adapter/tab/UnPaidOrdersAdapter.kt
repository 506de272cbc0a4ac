/*
 * Shows unpaid order records as rows, each with its number, creation time, price and a tag chosen
 * by order type, and lets each row's buy button pay that order. Row clicks go to the listener
 * given to setOnItemClickListener, which gets the bound position. Paying disables the button and
 * requests payment for the order's id. It then subtracts the returned sum from the saved user's
 * coin balance and saves the user. On the main dispatcher it shows a toast, posts a UserInfoEvent
 * and finishes MyOredersActivity; on error it re-enables the button.
 */
package app.order.adapter.tab

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.base.launchRequest
import app.event.EventBus as EventBusHelper
import app.event.UserInfoEvent
import app.util.ActivityStack
import app.util.logError
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.model.OrderPayResult
import com.talradex.quickback.model.OrderRecord
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.my.orders.MyOredersActivity
import com.talradex.quickback.widget.MediumBoldTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UnPaidOrdersAdapter (val orders: List<OrderRecord>): RecyclerView.Adapter<UnPaidOrdersAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClickListener is called, so row clicks before that do nothing.
     */
    private var clickListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_unpayed_order, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = orders.size

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        clickListener = listener
    }

    /**
     * Only the position reaches the listener; the clicked view is accepted but not passed on.
     */
    private fun dispatchItemClick(position: Int, view: View?) {
        clickListener?.let { it -> it(position) }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The lambda captures the position as it was when this row was bound.
        holder.itemView.setOnClickListener { view ->
            dispatchItemClick(position, view)
        }
        holder.bind(orders[position])
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bind(order: OrderRecord){
            with(itemView){
            findViewById<TextView>(R.id.tv_orders_id).text = "订单编号 " + order.orderNo
            findViewById<TextView>(R.id.tv_my_order_create).text = order.createdAt
            findViewById<TextView>(R.id.tv_my_orders_price).text = order.realCoin.toString()
            // A type outside 1 to 6 sets no tag text, so a recycled row keeps whatever tag it
            // showed before.
            when(order.type){
               1-> findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加基础服务"
               2-> findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加服务"
               3-> findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加设备"
               4-> findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加时间"
               5-> findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加服务和时长"
               6-> findViewById<MediumBoldTextView>(R.id.tv_order_tag).text = "添加设备和时长"
            }
                    findViewById<TextView>(R.id.bt_my_order_buy).setOnClickListener { payOrder(
                        itemView,
                        order,
                        it
                    ) }
        }
        }

        //支付订单
        private fun payOrder(itemView: View, order: OrderRecord, it: View) {
            // Disabled before the request starts, so extra taps cannot start a second payment;
            // only the error path enables it again.
            itemView.findViewById<TextView>(R.id.bt_my_order_buy).isEnabled = false
            launchRequest({
                val response = ApiService.getInstance().getOrderPayment(order?.id!!)
                var user = User.getUser()
                var balance :Double?=null
                if (user?.user_resource != null){
                    if (user?.user_resource?.coin!=null){
                        // Coin is stored as a string, so it is parsed, reduced and written back,
                        // e.g. coin "100" with sum_coin 30 becomes "70.0".
                        balance = user?.user_resource?.coin?.toDouble()?.minus((response.data as OrderPayResult).sum_coin!!.toDouble())
                    }
                    balance?.let { user?.user_resource?.coin = it.toString() }
                }
                User.setUser(user!!)
                // The toast, event and activity finish run on the main dispatcher because they
                // touch the UI.
                GlobalScope.launch(Dispatchers.Main){
                    showToast("购买成功")
                    EventBusHelper.post(UserInfoEvent("updateuserinfoevent"))
                    ActivityStack.getInstance().finishActivity(MyOredersActivity::class.java)
                }
            }, onError = {
                itemView.findViewById<TextView>(R.id.bt_my_order_buy).isEnabled = true
                logError("payOrder " + it.message)}
            )
        }

    }

}
