package com.talradex.quickback.ui.my.orders

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.OrderPayResult
import com.talradex.quickback.model.OrderRecord
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.evlevan.EvleVanActivity
import com.talradex.quickback.widget.MediumBoldTextView
import app.base.launch
import app.device.adapter.NestedListAdapter
import app.order.adapter.tab.FolderListAdapter
import app.order.adapter.tab.OrderDetailViewModel
import app.util.ActivityStack
import app.util.DimensionUtils
import app.style.TextStyleUtils

/**
 * Shows the order passed in the "data" extra. When that order is unpaid, the user can pay for it
 * with coins.
 */
class OrderDetailActivity : BaseVmActivity<OrderDetailViewModel>() {
    private var orderRecord : OrderRecord? = null
    override fun getViewModelClass(): Class<OrderDetailViewModel> = OrderDetailViewModel::class.java


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        populateViews()


        getViewModel().orderPayResult.observe(this) {
            payResult ->
            onPayResult(payResult)
        }



    }

    /**
     * Only an unpaid order (payStatus 1) reacts to a click. A null coin, realCoin or id throws.
     * For example, with 30 coins, a realCoin of 25 pays and a realCoin of 40 opens
     * EvleVanActivity.
     */
    private fun onPayButtonClick(view: View) {
        orderRecord?.let {
            if (it.payStatus == 1) {
                var have = User.user.user_resource?.coin!!.toDouble()
                var money = orderRecord?.realCoin!!
                //足够支付就支付，不足就跳转充值界面
                if(have >= money) {
                    getViewModel().payOrder(orderRecord?.id!!)
                }else {
                    openActivity(EvleVanActivity::class.java)
                }
            }
        }

    }

    /**
     * A null result does nothing. Otherwise the local balance is reduced, and this page and the
     * order list are closed, so reopening the list fetches the orders again.
     */
    private fun onPayResult(payResult : OrderPayResult?) {
        payResult?.let {
            launch(
                {
                    //更新金币
                    var user = User.user
                    if (user.user_resource != null) {
                        // The balance is stored back as a string. For example, "100" minus
                        // sum_coin 25.0 becomes "75.0".
                        user.user_resource?.coin?.toDouble()?.minus(payResult.sum_coin)?.let { user.user_resource?.coin = it.toString() }
                    }
                    User.setUser(user)
                }
                )
            finish()
            //关闭当前页面，再关闭订单列表页面
            ActivityStack.getInstance().finishActivity(MyOredersActivity::class.java)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun populateViews(){
        // The cast is not nullable, so a missing or wrong-typed extra throws here.
        orderRecord = intent.getSerializableExtra("data") as OrderRecord
        //收货信息中的信息填充
        //订单编号
        val orderNumberView = findViewById<TextView>(R.id.order_number)
        val str = resources.getString(R.string.order_number)
        val formattedStr = String.format(str, orderRecord?.orderNo)
        orderNumberView.text = formattedStr

        var tvSum = findViewById<MediumBoldTextView>(R.id.tv_sum)
        tvSum.text = orderRecord?.realCoin.toString()

        var tvHaveGold = findViewById<TextView>(R.id.tv_have_gold)
        val newString = resources.getString(R.string._have_gold)
        val newFormatedStr = String.format(newString,User.user.user_resource?.coin.toString())
        tvHaveGold.text = newFormatedStr

        // Any payStatus other than 1 or 2 leaves the layout defaults as they are.
        if (orderRecord?.payStatus == 2) { //已支付
            findViewById<TextView>(R.id.tv_paid_label).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.cl_next).visibility = View.GONE
            tvHaveGold.visibility = View.GONE
        } else if (orderRecord?.payStatus == 1) { //未支付
            findViewById<TextView>(R.id.tv_paid_label).visibility = View.GONE
            var clNext = findViewById<ConstraintLayout>(R.id.cl_next)
            clNext.visibility = View.VISIBLE
            TextStyleUtils.applyStroke(clNext, "#EF6C42", 8f)
            findViewById<TextView>(R.id.tv_next).text = "确认支付"
        }
        // The listener is set for every status, and onPayButtonClick ignores orders that are not
        // unpaid.
        findViewById<ConstraintLayout>(R.id.cl_next).setOnClickListener(this::onPayButtonClick)

        //app图标列表
        // 检查列表是否为空
        if (orderRecord?.detail?.appPackage.isNullOrEmpty()) {
            // 如果列表为空，隐藏cl_choose_service
            findViewById<ConstraintLayout>(R.id.cl_choose_service).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_num_piece).text = "x${orderRecord?.detail?.appPackage?.size}"
            findViewById<RecyclerView>(R.id.rv)?.apply {
                layoutManager = LinearLayoutManager(this@OrderDetailActivity, LinearLayoutManager.HORIZONTAL, false)
                setHasFixedSize(true)
                addItemDecoration(object: RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        super.getItemOffsets(outRect, view, parent, state)
                        // Each icon gets 12dp on its left and right and nothing above or below, so
                        // neighbouring icons are 24dp apart.
                        outRect.set(
                            DimensionUtils.dpToPx(this@OrderDetailActivity,12f), DimensionUtils.dpToPx(this@OrderDetailActivity,0f),
                            DimensionUtils.dpToPx(this@OrderDetailActivity,12f), DimensionUtils.dpToPx(this@OrderDetailActivity,0f))

                    }
                })

                adapter = FolderListAdapter(orderRecord?.detail?.appPackage?.map {
                    // Each row goes to the adapter as [title, pic], and a null title or pic
                    // throws.
                    listOf(it.title!!, it.pic!!)
                })
            }
        }
        // 检查列表是否为空
        if (orderRecord?.detail?.os_types.isNullOrEmpty()) {
            // 如果列表为空，隐藏cl_choose_device
            findViewById<ConstraintLayout>(R.id.cl_choose_device).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.rv_bind)?.apply {
                layoutManager = LinearLayoutManager(this@OrderDetailActivity, LinearLayoutManager.VERTICAL, false)
                setHasFixedSize(true)
                adapter = NestedListAdapter(orderRecord?.detail?.os_types!!.map {
                    // Each row is passed as [name, num, type], in that order.
                    listOf(it.name,it.num,it.type)
                }, false)
            }
        }
        // The card-time row is shown only when card_types has an id.
        if (orderRecord?.detail?.card_types?.id == null){
            findViewById<ConstraintLayout>(R.id.cl_aut_time).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_card_time).text = orderRecord?.expiredAt
            val drawable = resources.getDrawable(R.mipmap.agotoz_time)
            //设置drawable的大小
            drawable.setBounds(0,0,50,50)
            findViewById<TextView>(R.id.tv_card_time).setCompoundDrawables(drawable, null, null, null)
        }

        findViewById<TextView>(R.id.tv_info_create_time).text = String.format(resources.getString(R.string.order_info_create_time), orderRecord?.createdAt)
        findViewById<TextView>(R.id.tv_info_pay_time).text = String.format(resources.getString(R.string.order_info_pay_time), orderRecord?.updatedAt)

    }
}
