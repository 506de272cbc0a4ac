/*
 * Shows a grid of recharge packages loaded from the server, lets the user choose one and a payment
 * channel, then creates a recharge order and hands the server's payment config to PayManager. The
 * selected package, payType and the packages list are shared by the grid's select listener, the
 * three channel handlers and the charge handler. onCreate must fill packages before a charge can
 * go through, since onChargeClick refuses a missing package. Each payment outcome goes to
 * PayResultCallback, which closes the loading dialog that onChargeClick opened.
 */
package com.talradex.quickback.ui.welfare

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.base.request
import app.pay.PayManager
import app.pay.alipay.AliPayRequest
import app.pay.callback.PayCallback
import app.pay.callback.PayResult
import app.pay.paypal.PayPalRequest
import app.pay.wxpay.WxPayRequest
import app.evlevan.PayPackageAdapter
import app.util.DimensionUtils
import app.util.SpannableUtil
import app.util.logError
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.PayPackage
import com.talradex.quickback.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChargeGoldActivity: BaseActivity() {
    /**
     * Stays null until packages load or the user taps one; onChargeClick stops on null or a
     * negative id.
     */
    private var selectedPackage: PayPackage? = null
    // 1 = Alipay, 2 = WeChat Pay, 6 = PayPal
    private var payType = 2
    private val adapter = PayPackageAdapter()
    /**
     * The select listener indexes this list by position, so it relies on the adapter showing
     * packages in this list's order.
     */
    private val packages = mutableListOf<PayPackage>()
    /**
     * Holds a reference to this activity so that each payment outcome can hide its loading dialog.
     */
    private val callback = PayResultCallback(this)

    override fun getLayoutId(): Int = R.layout.activity_charge_gold

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rv = findViewById<RecyclerView>(R.id.rv)
        // Three columns, scrolling vertically.
        rv.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        rv.setHasFixedSize(true)
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // 9dp above and below each item and none at the sides, so two rows end up 18dp
                // apart.
                outRect.set(
                    0,
                    DimensionUtils.dp2px(this@ChargeGoldActivity, 9F),
                    0,
                    DimensionUtils.dp2px(this@ChargeGoldActivity, 9F)
                )
            }
        })
        rv.adapter = adapter
        // The listener receives a position in packages. Under PayPal the price shows dollar_money;
        // if that is null, let returns null and the text is cleared. Other channels show money.
        adapter.setOnSelectListener {
            selectedPackage = packages[it]
            if (payType==6){
                findViewById<AppCompatTextView>(R.id.tv_buy_price).text =
                    selectedPackage?.dollar_money?.let { dollarMoney ->
                        SpannableUtil.of("").apply{
                            setRelativeSize(0.7F)
                            append(dollarMoney)
                        }.build()
                    }
            } else {
                findViewById<AppCompatTextView>(R.id.tv_buy_price).text =
                    SpannableUtil.of("").apply{
                        setRelativeSize(0.7F)
                        append(selectedPackage?.money.toString())
                    }.build()
            }

        }

        findViewById<AppCompatButton>(R.id.btn_charge).setOnClickListener {
            onChargeClick(it)
        }
        findViewById<ConstraintLayout>(R.id.cl_wx).setOnClickListener {
            onWechatClick(it)
        }
        findViewById<ConstraintLayout>(R.id.cl_ali).setOnClickListener {
            onAlipayClick(it)
        }
        findViewById<ConstraintLayout>(R.id.cl_paypal).setOnClickListener{
            onPaypalClick(it)
        }


        // The first block fetches and appends the items; the second only logs the failure, leaving
        // packages empty.
        request({
            val result = ApiService.getInstance().getPayPackages("2")
            result.data?.items?.let {
                packages.addAll(it)
            }
            // The sort, selection and view updates run on the main thread, after the items are
            // appended.
            GlobalScope.launch(Dispatchers.Main) {
                // Sorts by sort in descending order: sort values 1, 5, 3 become 5, 3, 1, so the
                // package with 5 is selected by default.
                packages.sortWith { o1, o2 ->
                    compareValues(o2.sort, o1.sort)
                }
                // With no packages nothing is selected, and a charge click ends at the toast.
                if (packages.isEmpty()) return@launch
                // Flags the first package as chosen before the list is handed to the adapter.
                packages[0].select = true
                selectedPackage = packages[0]
                findViewById<AppCompatTextView>(R.id.tv_buy_price).text =
                    SpannableUtil.of("").apply {
                        setRelativeSize(0.7F)
                        // Shows money, which fits the starting payType of 2.
                        append(packages[0].money.toString())
                    }.build()
                adapter.setData(packages, payType)
            }
        }, {
            logError("charge package:${it.message}")
        })
    }

    private fun onChargeClick(it: View) {
        // A null package or id becomes -1 and fails this check, as does any negative id.
        if ((selectedPackage?.id ?: -1) < 0) {
            showToast("")
            return
        }

        request({
            // The loading dialog goes up on the UI thread; every exit path below, or the callback,
            // has to take it down.
            runOnUiThread { showLoading(getString(R.string.pay_paying)) }
            // The server gets the channel code and the package id; its reply carries the config
            // for the chosen channel.
            val result = ApiService.getInstance().createRecharge(mapOf(
                "pay_type" to payType,
                "pay_package_id" to selectedPackage!!.id,
            ))
            Log.i("devuser buy","message:${result.message}")
            withContext(Dispatchers.Main) {
                // Each channel builds its own request from the server config; any other payType
                // value creates the order but starts no payment.
                if (payType == 1) {
                    PayManager.pay(this@ChargeGoldActivity, PayManager.getAliPay(), AliPayRequest().apply {
                        orderString = result.data?.aliConfig?.order_str.toString()
                    }, callback)
                } else if (payType == 2) {
                    // With no WeChat config nothing is started, so the dialog is hidden here and a
                    // toast shown.
                    result.data?.wxchatConfig?.let {
                        PayManager.pay(this@ChargeGoldActivity, PayManager.getWxPay(), WxPayRequest().apply {
                            appId = it.appid.toString()
                            nonceStr = it.noncestr.toString()
                            packageValue = it.packageValue.toString()
                            partnerId = it.partnerid.toString()
                            prepayId = it.prepayid.toString()
                            sign = it.sign.toString()
                            timestamp = it.timestamp.toString()
                        }, callback)
                    }?:run { hideLoading(); showToast("") }
                } else if (payType == 6) {
                    PayManager.pay(this@ChargeGoldActivity, PayManager.getPayPal(), PayPalRequest().apply {
                        orderId = result.data?.paypalConfig?.orderId.toString()
                        payId = result.data?.id!!
                    }, callback)
                }
            }
        }, {
            // On failure the dialog is hidden so it does not stay open.
            hideLoading()
            logError("recharge gold:${it.message}")
        })
    }

    /**
     * The three handlers keep the radio buttons exclusive by hand, set payType, refresh the price
     * and pass the new payType to the adapter.
     */
    private fun onWechatClick(it: View) {
        findViewById<RadioButton>(R.id.btn_pay_wx).isChecked = true
        findViewById<RadioButton>(R.id.btn_pay_ali).isChecked = false
        findViewById<RadioButton>(R.id.btn_pay_pp).isChecked = false
        payType = 2

        findViewById<AppCompatTextView>(R.id.tv_buy_price).text =
            SpannableUtil.of("").apply {
                setRelativeSize(0.7F)
                append(selectedPackage?.money.toString())
            }.build()
        adapter.setData(packages, payType)
    }

    private fun onAlipayClick(it: View) {
        findViewById<RadioButton>(R.id.btn_pay_wx).isChecked = false
        findViewById<RadioButton>(R.id.btn_pay_ali).isChecked = true
        findViewById<RadioButton>(R.id.btn_pay_pp).isChecked = false
        payType = 1

        findViewById<AppCompatTextView>(R.id.tv_buy_price).text =
            SpannableUtil.of("").apply {
                setRelativeSize(0.7F)
                append(selectedPackage?.money.toString())
            }.build()
        adapter.setData(packages, payType)
    }

    /**
     * The only handler that shows dollar_money rather than money.
     */
    private fun onPaypalClick(it: View){
        findViewById<RadioButton>(R.id.btn_pay_wx).isChecked = false
        findViewById<RadioButton>(R.id.btn_pay_ali).isChecked = false
        findViewById<RadioButton>(R.id.btn_pay_pp).isChecked = true
        payType = 6

        findViewById<AppCompatTextView>(R.id.tv_buy_price).text =
            SpannableUtil.of("").apply {
                setRelativeSize(0.7F)
                append(selectedPackage?.dollar_money.toString())
            }.build()
        adapter.setData(packages, payType)
    }

    /**
     * Every outcome hides the loading dialog and shows a toast; only success also posts an event.
     */
    class PayResultCallback(val activity: ChargeGoldActivity): PayCallback {
        override fun onSuccess(result: PayResult) {
            activity.hideLoading()
            showToast("")
            // The coins come only from the server: the user is reloaded from it.
            app.event.EventBus.post(app.event.UserInfoEvent("updateuserinfoevent"))
        }

        override fun onCancel(result: PayResult?) {
            activity.hideLoading()
            showToast("")
        }

        override fun onError(result: PayResult) {
            activity.hideLoading()
            showToast("")
        }

    }
}
