/*
 * Shows top-up packages from the view model in a two-column grid, lets the user pick one and a pay
 * channel in a bottom dialog, then asks the server for a recharge and hands its pay config to
 * PayManager. The adapter's selection sets selectedPackage; onBuyClick falls back to the first
 * package when nothing was picked, and does nothing until the first non-empty package list has
 * arrived. Both channels report through payCallback. It delegates to DefaultPayCallback and, on
 * success, also pays the order passed in the intent, if there is one.
 */
package com.talradex.quickback.ui.evlevan

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.base.request
import app.evlevan.EvleVanViewModel
import app.evlevan.PayPackageAdapter
import app.pay.PayManager
import app.pay.alipay.AliPayRequest
import app.pay.callback.PayCallback
import app.pay.callback.PayResult
import app.event.EventBus
import app.event.UserInfoEvent
import app.util.ActivityStack
import app.pay.wxpay.WxPayRequest
import app.util.DimensionUtils
import app.util.logError
import app.util.showToast
import app.ui.BottomDialog
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.OrderRecord
import com.talradex.quickback.model.PayPackage
import com.talradex.quickback.ui.buyservice.ConfirmOrderActivity
import kotlinx.android.synthetic.main.dialog_buy_select_pay_channel.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EvleVanActivity : BaseVmActivity<EvleVanViewModel>() {

    /**
     * Set only when the observer gets a non-empty list; reading it earlier throws, hence the
     * isInitialized check in onBuyClick.
     */
    private lateinit var packageList: List<PayPackage>
    private val adapter = PayPackageAdapter()
    /**
     * Null until the adapter reports a pick; it is kept across dialog openings.
     */
    private var selectedPackage: PayPackage? = null
    // The order ConfirmOrderActivity hands over when the coins fall short: a successful top-up pays it.
    private val order by lazy { intent.getSerializableExtra("data") as? OrderRecord }
    /**
     * Shared by both pay channels. One DefaultPayCallback gives the usual top-up toasts and event,
     * and only onSuccess adds the order payment.
     */
    private var payCallback: PayCallback = object : PayCallback {
        val topUp = DefaultPayCallback()
        override fun onSuccess(result: PayResult) {
            topUp.onSuccess(result)
            // With no order in the intent, or an order without an id, success ends after the
            // top-up toast.
            order?.id?.let { payHandedOrder(it) }
        }
        override fun onCancel(result: PayResult) = topUp.onCancel(result)
        override fun onFailure(result: PayResult?) = topUp.onFailure(result)
    }

    /** Pays the handed order with the topped-up coins, then closes the order's screens. */
    private fun payHandedOrder(id: Int) = request({
        // The response's data field decides the outcome below: null counts as a refusal.
        val paid = ApiService.getInstance().getOrderPayment(id)
        withContext(Dispatchers.Main) {
            if (paid.data == null) {
                // Refused (say the top-up is not credited yet): the order stays in my orders' unpaid tab.
                showToast(paid.message)
                return@withContext
            }
            showToast("购买成功")
            EventBus.post(UserInfoEvent("updateuserinfoevent"))
            // Pops back to ConfirmOrderActivity, then finish closes this screen as well.
            ActivityStack.popTo(ConfirmOrderActivity::class.java)
            finish()
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_buy_gold)
        initRecyclerView()
        initListener()

        // fetchData fills payPackages, and the observer below turns it into the displayed list.
        viewModel.fetchData()
        viewModel.payPackages.observe(this) {
            // An empty list leaves packageList unset, so the buy button stays inert.
            if (it.isNotEmpty()) {
                // sorted and reversed in place, so the highest sort value comes first
                it.sortBy { it.sort }
                it.reverse()
                packageList = it
                adapter.setPackages(packageList)
            }
        }
    }

    fun initListener() {
        // The adapter was given this same list, so idx maps straight to a package.
        adapter.setOnSelectListener { idx ->
            selectedPackage = packageList[idx]
        }

        findViewById<TextView>(R.id.btn_buy).setOnClickListener {
            onBuyClick(it)
        }
    }

    private fun onBuyClick(view: View) {
        if (selectedPackage == null) {
            // No packages yet, so there is nothing to buy and no dialog opens.
            if (!::packageList.isInitialized) return
            // This is the fallback when the user never tapped a package: the first entry, which
            // has the highest sort value.
            selectedPackage = packageList[0]
        }
        // A new BottomDialog with its own listeners is built on each tap.
        val dialog = BottomDialog()
        dialog.setStyle(R.style.DialogFullScreenTransparentTheme)
        dialog.setLayout(R.layout.dialog_buy_select_pay_channel)
        dialog.setOutCancel(true)
        dialog.setGravity(Gravity.BOTTOM)
        // 关闭
        dialog.setClickListener(R.id.ivClose) {
            dialog.dismiss()
        }
        // 确认支付
        dialog.setClickListener(R.id.btn_pay_comfirm) {
            run {
                // With neither channel checked, the return leaves the listener before dismiss, so
                // the dialog stays open.
                if (!dialog.rbtn_pay_ali.isChecked
                    && !dialog.rbtn_pay_wx.isChecked
                ) {
                    showToast("请选择一种支付方式")
                    return@setClickListener
                }
                // The rbtn_pay_ali path sends pay_type 1 with the package id, then passes the
                // returned order string to PayManager on the main thread.
                if (dialog.rbtn_pay_ali.isChecked) {
                    request({
                        val response = ApiService.getInstance().createRecharge(
                            mapOf(Pair("pay_type", 1), Pair("pay_package_id", selectedPackage!!.id))
                        )
                        Log.i("devuser buy", "message:${response.message}")
                        GlobalScope.launch(Dispatchers.Main) {
                            val aliPayRequest = AliPayRequest()
                            // If aliConfig or order_str is missing, toString on the null gives the
                            // text "null", and pay is still called with it.
                            aliPayRequest.orderInfo = response.data?.aliConfig?.order_str.toString()
                            PayManager.pay(
                                this@EvleVanActivity,
                                PayManager.aliPayType(),
                                aliPayRequest,
                                payCallback
                            )
                        }
                    })
                }
                // This mirrors the path above with pay_type 2, and also gives request an error
                // handler that logs the message.
                if (dialog.rbtn_pay_wx.isChecked) {
                    request({
                        val resp = ApiService.getInstance().createRecharge(
                            mapOf(Pair("pay_type", 2), Pair("pay_package_id", selectedPackage!!.id))
                        )
                        Log.i("devuser buy", "message:${resp.message}")
                        GlobalScope.launch(Dispatchers.Main) {
                            val wxPayRequest = WxPayRequest()
                            val pay = resp.data?.wxchatConfig
                            // Without wxchatConfig nothing is paid and no message is shown.
                            if (pay != null) {
                                // Each field is copied as text, so a null field becomes "null".
                                wxPayRequest.appId = pay.appid.toString()
                                wxPayRequest.nonceStr = pay.noncestr.toString()
                                wxPayRequest.packageValue = pay.packageValue.toString()
                                wxPayRequest.partnerId = pay.partnerid.toString()
                                wxPayRequest.prepayId = pay.prepayid.toString()
                                wxPayRequest.sign = pay.sign.toString()
                                wxPayRequest.timestamp = pay.timestamp.toString()
                                PayManager.pay(
                                    this@EvleVanActivity,
                                    PayManager.wxPayType(),
                                    wxPayRequest,
                                    payCallback
                                )
                            }
                        }
                    },
                        {
                            logError(it.message.toString())
                        }
                    )
                }
                // This is reached for either checked channel after its request call; only the
                // missing-choice case returned earlier.
                dialog.dismiss()
            }
        }

        // 选中支付的item
        dialog.setClickListener(R.id.rbtn_pay_ali) {
            // Tapping one option clears the other, which keeps the confirm checks down to a single
            // channel.
            dialog.rbtn_pay_ali.isChecked = true
            dialog.rbtn_pay_wx.isChecked = false
        }
        dialog.setClickListener(R.id.rbtn_pay_wx) {
            dialog.rbtn_pay_ali.isChecked = false
            dialog.rbtn_pay_wx.isChecked = true
        }
        // 设置确认支付的金额
        dialog.setText(R.id.btn_pay_comfirm, "确认支付：${selectedPackage!!.money}元")
        dialog.show(supportFragmentManager)
    }

    override fun viewModelClass(): Class<EvleVanViewModel> {
        return EvleVanViewModel::class.java
    }


    fun initRecyclerView() {
        // The ?.run skips all grid setup if the layout has no view with this id.
        findViewById<RecyclerView>(R.id.rv)?.run {
            val layoutManager = GridLayoutManager(
                this@EvleVanActivity,
                2,
                GridLayoutManager.VERTICAL,
                false
            )
            this.layoutManager = layoutManager
            this.setHasFixedSize(true)
            // Each cell gets 11dp above and below and no horizontal gap, converted to pixels on
            // every call.
            this.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    outRect.set(
                        0,
                        DimensionUtils.dp2px(
                            this@EvleVanActivity,
                            11F
                        ),
                        0,
                        DimensionUtils.dp2px(
                            this@EvleVanActivity,
                            11F
                        )
                    )
                }
            })
            // The qualified this is needed because inside run a bare adapter would mean the
            // RecyclerView's own property.
            this.adapter = this@EvleVanActivity.adapter
        }
    }
}
