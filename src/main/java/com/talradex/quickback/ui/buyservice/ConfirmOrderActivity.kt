/*
 * Shows a purchase summary built from Intent extras and runs an order-then-pay flow through
 * BuyServiceViewModel. onCreate reads the price, a numeric type, an optional card, a package and a
 * device list, fills the views, and hides sections by type. Tapping confirm calls orderProcess,
 * and the observed orderRecord is checked against the locally cached coin balance. That check
 * either opens a failure dialog or calls payOrder. A pay result lowers the cached balance, posts a
 * user-info event, closes earlier screens chosen by type and finishes this screen.
 */
package com.talradex.quickback.ui.buyservice

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.launchRequest
import app.event.EventBus
import app.event.UserInfoEvent
import app.buyservice.BuyServiceViewModel
import app.device.adapter.NestedListAdapter
import app.util.ActivityStack
import app.util.showToast
import app.ui.BottomDialog
import app.style.TextStyleUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.CardType
import com.talradex.quickback.model.DeviceX
import com.talradex.quickback.model.OrderPayResult
import com.talradex.quickback.model.OrderRecord
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.evlevan.EvleVanActivity
import com.talradex.quickback.ui.device.BuyDevicesActivity
import com.talradex.quickback.ui.my.BuyAuthTimeActivity
import com.talradex.quickback.ui.servicedetail.PackageDetailActivity
import com.talradex.quickback.widget.MediumBoldTextView

class ConfirmOrderActivity : BaseVmActivity<BuyServiceViewModel>() {
    /**
     * Parsed from the "totalPrice" string extra and defaults to 0 when the extra is absent. It is
     * shown as the sum, sent to orderProcess, and compared with the coin balance.
     */
    private var totalPrice = 0
    /**
     * Selects which sections are hidden (1 to 6), whether a type-7 device is appended on confirm,
     * and which earlier screens close after payment. Any other value hides nothing and closes only
     * this screen.
     */
    private var type = 0
    private var cardType: CardType? = null
    private var packageId = 0
    /**
     * Stays an empty array when the "device" extra is null or empty. onConfirmClick never mutates
     * it and sends a copy instead.
     */
    private var deviceArray: JsonArray = JsonArray()

    override fun getLayoutId(): Int {
        return R.layout.activity_confirm_order
    }

    override fun getViewModelClass() = BuyServiceViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传入的数据
        val price = intent.getStringExtra("totalPrice")
        totalPrice = price?.toInt() ?: 0
        type = intent.getIntExtra("type", 0)
        
        // 获取基础服务信息
        val card = intent.getSerializableExtra("mCard") as? CardType
        if (card != null) {
            cardType = card
            // The card name is written both to the base-service row and to the time row, so
            // whichever section the type leaves visible shows it.
            val timeText = card.name
            findViewById<TextView>(R.id.tv_base_time).text = timeText
            findViewById<TextView>(R.id.tv_time_content).text = timeText
        }
        
        // 获取套餐信息
        packageId = intent.getIntExtra("packageId", 0)
        val packageName = intent.getStringExtra("packageName")
        if (packageName != null) {
            findViewById<TextView>(R.id.tv_package_name).text = packageName
        }
        val packagePrice = intent.getStringExtra("packagePrice")
        if (packagePrice != null) {
            findViewById<TextView>(R.id.tv_package_price).text = "${packagePrice}金币"
        }
        
        // 获取设备信息
        val deviceJson = intent.getStringExtra("device")
        if (!deviceJson.isNullOrEmpty()) {
            // Each element is expected to deserialize into DeviceX.
            deviceArray = JsonParser.parseString(deviceJson).asJsonArray
            
            // The nullable lookup with ?.let skips the list setup if the layout has no rv_device.
            findViewById<RecyclerView?>(R.id.rv_device)?.let { rv ->
                rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                rv.setHasFixedSize(true)
                val adapter = NestedListAdapter(deviceArray.map {
                    val device = Gson().fromJson(it, DeviceX::class.java)
                    // Each row passed to the adapter is the triple name, num, type, taken in that
                    // order from one DeviceX.
                    listOf(device.name, device.num, device.type)
                })
                rv.adapter = adapter
            }
        }

        findViewById<TextView>(R.id.tv_have_gold).text =
            "可用金币" + User.getUser()?.user_resource?.coin
        findViewById<TextView>(R.id.tv_next).text = "确认支付"
        findViewById<MediumBoldTextView>(R.id.tv_sum).text = totalPrice.toString()

        // 根据type隐藏不需要的控件
        when (type) {
            1 -> hideDeviceAndTimeViews()
            2 -> hideBaseServiceAndTimeViews()
            3 -> hidePackageAndTimeViews()
            4 -> hideServiceAndBaseViews()
            5 -> hideBaseServiceAndDeviceViews()
            6 -> hidePackageViews()
        }
        
        TextStyleUtils.setRoundBackground(
            findViewById<ConstraintLayout>(R.id.cl_next), "#EF6C42", 8f
        )
        findViewById<ConstraintLayout>(R.id.cl_next).setOnClickListener {
            onConfirmClick(it)
        }

        // Any status emission hides the loading indicator shown in onConfirmClick.
        viewModel.status.observe(this) {
            onStatusReceived(it)
        }
        // The order record and the pay result arrive in that order: onOrderRecordReceived calls
        // payOrder, and its outcome comes back through orderPayResult.
        viewModel.orderRecord.observe(this) {
            onOrderRecordReceived(it)
        }
        viewModel.orderPayResult.observe(this) {
            onPayResultReceived(it)
        }
    }

    fun hideDeviceAndTimeViews() {
        findViewById<MediumBoldTextView>(R.id.tv_confirm_device).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rv_device).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_time_title).visibility = View.GONE
        findViewById<TextView>(R.id.tv_time_content).visibility = View.GONE
    }

    fun hideBaseServiceAndTimeViews() {
        findViewById<MediumBoldTextView>(R.id.tv_base_service_title).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_base_service_content).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_confirm_device).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rv_device).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_time_title).visibility = View.GONE
        findViewById<TextView>(R.id.tv_time_content).visibility = View.GONE
    }

    /**
     * Despite the name, this hides the package section too, leaving only the time section visible
     * for type 4.
     */
    fun hideServiceAndBaseViews() {
        findViewById<MediumBoldTextView>(R.id.tv_service_title).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_package).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_base_service_title).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_base_service_content).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_confirm_device).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rv_device).visibility = View.GONE
    }

    fun hidePackageViews() {
        findViewById<MediumBoldTextView>(R.id.tv_service_title).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_package).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_base_service_title).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_base_service_content).visibility = View.GONE
    }

    fun hidePackageAndTimeViews() {
        findViewById<MediumBoldTextView>(R.id.tv_service_title).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_package).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_base_service_title).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_base_service_content).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_time_title).visibility = View.GONE
        findViewById<TextView>(R.id.tv_time_content).visibility = View.GONE
    }

    fun hideBaseServiceAndDeviceViews() {
        findViewById<MediumBoldTextView>(R.id.tv_base_service_title).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_base_service_content).visibility = View.GONE
        findViewById<MediumBoldTextView>(R.id.tv_confirm_device).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rv_device).visibility = View.GONE
    }

    /**
     * Shows loading before the request. The indicator is later hidden by a status update, by the
     * insufficient-balance branch, or by a pay result.
     */
    fun onConfirmClick(view: View) {
        showLoading()
        // 在副本上追加，重复点击时不会多次添加
        val devices = deviceArray.deepCopy()
        // type 为 1 时追加一个 type 为 7、数量为 1 的设备
        if (this.type == 1) {
            val jsonobj = JsonObject().apply {
                addProperty("type", "7")
                addProperty("num", "1")
            }
            devices.add(jsonobj)
        }
        // The single package id is wrapped in a one-element list. A missing card is sent as id 0,
        // and the integer total is sent as a Double.
        viewModel.orderProcess(listOf(packageId), devices, cardType?.id ?: 0, totalPrice.toDouble(), type)

    }

    fun onStatusReceived(status: Any?) {
        hideLoading()
    }

    /**
     * A null record is ignored. A non-null record is paid only when the cached balance covers the
     * total.
     */
    fun onOrderRecordReceived(orderRecord: OrderRecord?) {
        orderRecord?.let {
            val dialog: BottomDialog
            var total = totalPrice.toDouble()
            // Stays 0 when there is no user or no coin value, so any positive total then takes the
            // failure branch.
            var balance = 0.toDouble()
            User.getUser()?.let {
                it.user_resource?.coin?.let { value ->
                    balance = value.toDouble()
                }
            }
            // Example: a total of 500 with a coin balance of "300" gives 500 > 300, so the dialog
            // is shown and payOrder is not called. A total of 0 with a balance of 0 proceeds to
            // payment.
            if (total > balance) {
                hideLoading()
                dialog = BottomDialog()
                dialog.setTitle(R.string.payment)
                dialog.setLayout(R.layout.dialog_payment_idc)
                dialog.setImage(
                    R.id.iv_icon,
                    R.mipmap.ic_pay_fail
                )
                dialog.setText(R.id.tv_title, "支付失败")
                dialog.setText(
                    R.id.tv_content,
                    "您的余额不足，请前往支付商城充值。"
                )
                dialog.setText(R.id.tv_buy, "确认")
                dialog.setButtonBackground(R.id.tv_buy, R.drawable.shape_orange_button)
                dialog.setClickListener(
                    R.id.tv_buy
                ) {
                    // The confirm button opens EvleVanActivity and passes the same order record as
                    // the "data" extra.
                    dialog.startActivity(Intent(this, EvleVanActivity::class.java).apply {
                        putExtra("data", orderRecord)
                    })
                    dialog.dismiss()
                }
                dialog.setClickListener(R.id.tv_no_buy) {
                    dialog.dismiss()
                }
                dialog.show(
                    supportFragmentManager
                )
                // This is a non-local return from onOrderRecordReceived, which skips payOrder.
                return
            }
            // Requires a non-null record id.
            viewModel.payOrder(orderRecord.id!!)
        }
    }

    fun onPayResultReceived(orderPayResult: OrderPayResult?) {
        orderPayResult?.let {
            // The block subtracts sum_coin from the cached coin string and stores the user again.
            // For example, "300" minus 120 is stored as "180.0", since the result is a Double
            // converted to text.
            launchRequest({
                val userInfo = User.getUser()
                // 更新本地用户信息
                userInfo.user_resource?.coin =
                    userInfo.user_resource?.coin?.toDouble()?.minus(orderPayResult.sum_coin)
                        .toString()
                User.setUser(userInfo)
            })
            hideLoading()
            showToast("购买成功")
            // Other screens are notified through this event with the tag "updateuserinfoevent".
            EventBus.post(UserInfoEvent("updateuserinfoevent"))
            
            // 根据 type 关闭之前的界面
            if (type == 3 || type == 6) {
                // 结束选择设备界面
                ActivityStack.instance
                    .finishActivity(BuyDevicesActivity::class.java)
            } else if (type == 4) {
                // 结束购买授权时长界面
                ActivityStack.instance
                    .finishActivity(BuyAuthTimeActivity::class.java)
            } else if (type == 1 || type == 2 || type == 5) {
                // 结束选择套餐界面
                ActivityStack.instance
                    .finishActivity(BuyServiceActivity::class.java)
                // Both the package list screen and the package detail screen are closed, so after
                // finish() the user lands before the package flow.
                ActivityStack.instance
                    .finishActivity(PackageDetailActivity::class.java)
            }
            // Runs for every non-null result, including types that close no earlier screen.
            finish()
        }
    }
}
