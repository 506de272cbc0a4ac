/*
 * Shows membership recharge packages in a horizontal card list, lets the user pick WeChat, Alipay
 * or PayPal, and starts payment for the chosen package. onCreate builds the views, attaches
 * listeners, asks MemberViewModel for packages and ads, and observes its LiveData. Each package
 * delivery and each card tap decides which payment options are visible. Both also write
 * selectedIndex, which the pay button uses to take the package from the adapter. A payment first
 * asks the server to create a recharge order, then passes the returned config to PayManager with
 * paymentCallback, which closes the screen on success.
 */
package com.talradex.quickback.ui.member

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogin
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.my.orders.OrderRecordActivity
import com.talradex.quickback.ui.web.CommonH5Activity
import com.talradex.quickback.widget.CustomRadioButton
import com.talradex.quickback.widget.TitleBar

import app.api.ApiService
import app.base.launchRequest
import app.config.AppConfig
import app.event.UserInfoEvent
import app.event.EventBus as EventDispatcher
import app.pay.MemberViewModel
import app.pay.PayCardAdapter
import app.pay.alipay.AliPayRequest
import app.pay.callback.PayCallback
import app.pay.callback.PayResult
import app.pay.PayManager
import app.pay.paypal.PayPalRequest
import app.pay.wxpay.WxPayRequest
import app.common.lib.widget.ProtocolClickableSpan
import app.util.AdManager
import app.util.ImageLoader
import app.util.LanguageSettings
import app.util.SpannableUtil
import app.util.logError
import app.util.showToast
import app.util.trackEvent
import app.util.trackGaEvent
import app.util.trackGaPageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

class MemberActivity : BaseVmActivity<MemberViewModel>() {

    /**
     * Created in initViews only when rv_card is found; every later use goes through ?. so a
     * missing list turns those calls into no-ops.
     */
    private var adapter: PayCardAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Reset to 0 on every non-empty package delivery, together with
     * adapter.setSelectedPosition(0), so the stored index and the highlighted card start out
     * matching.
     */
    private var selectedIndex = 0  // 当前选中的索引
    /**
     * Shared by all three payment branches; PayManager reports the outcome of every payment
     * through this one object.
     */
    private val paymentCallback = object : PayCallback {
        override fun onSuccess(result: PayResult) {
            // Posts a UserInfoEvent and then finishes the activity; success does not hide the
            // loading indicator, because the screen closes.
            EventDispatcher.post(UserInfoEvent("updateuserinfoevent"))
            showToast(resources.getString(R.string.pay_payment_success))
            finish()
        }

        override fun onCancel(result: PayResult) {
            // Cancel and failure leave the screen open and only clear the loading indicator, so
            // the user can pick again and retry; failure may receive a null result.
            showToast(resources.getString(R.string.pay_payment_cancel))
            hideLoading()
        }

        override fun onFailure(result: PayResult?) {
            showToast(resources.getString(R.string.pay_payment_failed))
            hideLoading()
        }
    }

    override fun getViewModelClass(): Class<MemberViewModel> {
        return MemberViewModel::class.java
    }

    override fun isStatusBarTransparent() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)
        AdManager.setStatusBarTransparent(this, false)
        AdManager.setStatusBarColor(this, resources.getColor(R.color.pay_bg))

        // 初始化视图
        initViews()
        // initViews must run first: it creates the adapter, and initListeners attaches the card
        // listener through adapter?.setListener, which would be skipped if the adapter were still
        // null.
        initListeners()

        // 加载支付套餐
        viewModel.loadCardTypeList()
        // The loading indicator shown in initViews is hidden by either the payPackages observer or
        // the errorMessage observer, whichever fires.
        viewModel.loadAds()


        trackEvent("pay-number", mapOf("channel-id" to AppConfig.channelId()))
        trackGaPageView(mapOf("documentTitle" to "pay-number"))

        // 观察支付套餐
        viewModel.payPackages.observe(this) {
            // Hidden even for a null or empty list, in which case the adapter keeps its previous
            // data.
            hideLoading()
            if (!it.isNullOrEmpty()) {
                // 已登录且为循环充值套餐时，只显示该套餐支持的支付方式
                if (User.loginToken.isNotEmpty()){
                    // On load only the first package decides visibility, which matches the
                    // selection reset to 0 below. Example: logged in, first package has
                    // is_circle_recharge 1 and contract_pay_type [6], so only PayPal is shown and
                    // checked.
                    val first = it[0]
                    if (first?.is_circle_recharge==1){
                        updatePayTypeVisibility(first.contract_pay_type)
                    }else{
                        showAllPayOptions()
                    }
                }else{
                    showAllPayOptions()
                }
                // 向适配器提供套餐数据
                adapter?.setSelectedPosition(0)
                selectedIndex = 0
                adapter?.setData(it)
                // 滚动到默认选中项
                findViewById<RecyclerView>(R.id.rv_card).scrollToPosition(0)
            }
        }

        // 观察错误信息
        viewModel.errorMessage.observe(this) {
            hideLoading()
        }

        viewModel.ads.observe(this){
            if(!it.isNullOrEmpty()){
                // Only the two known place_position values load an image; other items are ignored,
                // and a later item with the same position loads over an earlier one.
                for (item in it) {
                    when(item.place_position){
                        "mobile_recharge.top"->{
                            ImageLoader.load(MyApplication.appContext(),item.logo,findViewById<AppCompatImageView>(R.id.iv_first))
                        }
                        "mobile_recharge.form"->{
                            ImageLoader.load(MyApplication.appContext(),item.logo,findViewById<AppCompatImageView>(R.id.iv_second))
                        }
                    }
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, once this activity can no longer receive results through
        // paymentCallback.
        PayManager.clear()
    }

    /**
     * Delivered on the main thread. Reloading the packages re-runs the payPackages observer, which
     * now sees a login token and may narrow the payment options.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(event: UserEventLogin) {
        viewModel.loadCardTypeList()
    }

    private fun initViews() {
        showLoading()
        // 初始化支付套餐卡片列表
        findViewById<RecyclerView>(R.id.rv_card)?.let { recyclerView ->
            layoutManager = LinearLayoutManager(MyApplication.appContext(), RecyclerView.HORIZONTAL, false)
            recyclerView.layoutManager = layoutManager
            recyclerView.setHasFixedSize(true)
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = PayCardAdapter()
            recyclerView.adapter = adapter
        }

        // A LinkMovementMethod is required for the ProtocolClickableSpan added below to react to
        // taps.
        findViewById<AppCompatTextView>(R.id.tv_play_protocol)?.let { tv-> tv.movementMethod = LinkMovementMethod.getInstance() }

        findViewById<AppCompatTextView>(R.id.tv_play_protocol)?.let { tv ->
            val builder: SpannableStringBuilder
            // Any language other than Chinese gets the English text; both branches attach the same
            // agreement target.
            if (LanguageSettings.getLocale().getLanguage() == Locale("zh").language) {
                val spanBuilder = SpannableUtil.of("支付即代表同意")
                spanBuilder.append("《会员服务协议》")
                spanBuilder.setColor(Color.parseColor("#FFFFFF"))
                spanBuilder.addSpan(ProtocolClickableSpan(this@MemberActivity, "portal.example/views/protocol/agreement?type=1"))
                builder = spanBuilder.build()
            } else {
                val spanBuilder = SpannableUtil.of("By paying, you agree to the")
                spanBuilder.append("《Member Service Agreement》")
                spanBuilder.setColor(Color.parseColor("#FFFFFF"))
                spanBuilder.addSpan(ProtocolClickableSpan(this@MemberActivity, "portal.example/views/protocol/agreement?type=1"))
                builder = spanBuilder.build()
            }
            tv.setText(builder)
        }
    }

    private fun initListeners() {
        // 右侧文本点击事件
        findViewById<TitleBar>(R.id.title_bar)?.setOnRightTextClickListener {
            // An empty login token sends the user to login; otherwise the right-hand title text
            // opens the order records.
            if (User.loginToken.isEmpty()){
                openActivity(LoginActivity::class.java)
            }else{
                openActivity(OrderRecordActivity::class.java)
            }
        }

        // 链接区域点击，打开定制页面
        findViewById<LinearLayout>(R.id.ll_link).setOnClickListener {
            val intent = Intent(this@MemberActivity, CommonH5Activity::class.java)
            // The page address is httpsPrefix joined to a fixed path and passed in the "url"
            // extra, with "supportSave" set to true.
            val url = ApiService.httpsPrefix + "portal.example/views/h5/org_custom"
            intent.putExtra("url", url)
            intent.putExtra("supportSave", true)
            startActivity(intent)
        }

        // 单选按钮组
        findViewById<RadioGroup>(R.id.rp)?.setOnCheckedChangeListener { 
            // WeChat and Alipay show the packages in yuan; PayPal passes 1 to setData for dollars.
            _,checkedId->
            if(checkedId != R.id.rb_paypal){
                adapter?.setData(adapter?.getPackages())
            }else{
                adapter?.setData(adapter?.getPackages(),1)
            }
        }

        // 卡片选择监听
        adapter?.setListener { position ->
            selectedIndex = position

            // Uses the same rule as the payPackages observer, but for the tapped card. Example: a
            // logged-in user taps a circle-recharge card with contract_pay_type [1, 2], so only
            // Alipay and WeChat stay visible.
            if (User.loginToken.isNotEmpty()){
                val selectedPackage = adapter?.getPackages()?.get(position)
                if(selectedPackage?.is_circle_recharge==1){
                    updatePayTypeVisibility(selectedPackage.contract_pay_type)
                }else{
                    showAllPayOptions()
                }
            }else{
                showAllPayOptions()
            }


        }


        // 支付按钮
        findViewById<AppCompatButton>(R.id.bt_play)?.setOnClickListener {
            this@MemberActivity.trackEvent("pay-button")
            this@MemberActivity.trackGaEvent(mapOf("eventCategory" to "pay-button", "eventAction" to "default"))
            // The radio buttons are checked in the order WeChat, Alipay, PayPal, and only the
            // first checked one starts a payment; if none is checked, the tap only sends the
            // tracking events.
            if (findViewById<CustomRadioButton>(R.id.rb_wx).isChecked) {
                launchRequest(
                    {
                        val api = ApiService.getInstance()
                        val selectedPackage = adapter?.getPackages()?.get(selectedIndex)
                        // pay_package_id is read from the adapter at selectedIndex when the tap
                        // happens, not when the card was chosen.
                        val response = api.createRecharge(mapOf("pay_type" to 2, "pay_package_id" to selectedPackage?.id))
                        // The PayManager call is switched to the main dispatcher because it is
                        // given the activity.
                        withContext(Dispatchers.Main) {
                            // If the response carries no wxchatConfig, no payment starts and the
                            // user is shown nothing.
                            response.data?.wxchatConfig?.let {
                                val wxData = WxPayRequest().apply {
                                    appId = it.appid.toString()
                                    nonceStr = it.noncestr.toString()
                                    packageValue = it.packageValue.toString()
                                    partnerId = it.partnerid.toString()
                                    prepayId = it.prepayid.toString()
                                    sign = it.sign.toString()
                                    timestamp = it.timestamp.toString()
                                }
                                PayManager.pay(this@MemberActivity, PayManager.wxPay, wxData, paymentCallback)
                            }
                        }
                    },
                    onError = { e ->
                        logError(e.message.toString())
                    }
                )
            } else if (findViewById<CustomRadioButton>(R.id.rb_ali).isChecked) {
                launchRequest(
                    {
                        val api = ApiService.getInstance()
                        val selectedPackage = adapter?.getPackages()?.get(selectedIndex)
                        val response = api.createRecharge(mapOf("pay_type" to 1, "pay_package_id" to selectedPackage?.id))
                        withContext(Dispatchers.Main) {
                            val aliPayRequest = AliPayRequest().apply {
                                // order_str from the recharge response is handed to the Alipay
                                // request unchanged.
                                orderStr = response.data?.aliConfig?.order_str!!
                            }
                            PayManager.pay(this@MemberActivity, PayManager.aliPay, aliPayRequest, paymentCallback)
                        }
                    },
                    onError = { e ->
                        logError(e.message.toString())
                    }
                )
            } else if(findViewById<CustomRadioButton>(R.id.rb_paypal).isChecked){
                val message = resources.getString(R.string.pay_paying)
                // Only the PayPal branch shows a loading message. onError hides it when the
                // request fails; otherwise paymentCallback handles it.
                showLoading(message)
                launchRequest(
                    {
                        val api = ApiService.getInstance()
                        val selectedPackage = adapter?.getPackages()?.get(selectedIndex)
                        val response = api.createRecharge(mapOf("pay_type" to 6, "pay_package_id" to selectedPackage?.id))
                        withContext(Dispatchers.Main) {
                            val paypalRequest = PayPalRequest().apply {
                                orderId = response.data?.paypalConfig?.orderId.toString()
                                // The PayPal request carries both the PayPal orderId and the id of
                                // the recharge record the server created.
                                id = response.data?.id!!
                            }
                            PayManager.pay(this@MemberActivity, PayManager.payPal, paypalRequest, paymentCallback)
                        }
                    },
                    onError = { e ->
                        hideLoading()
                        logError(e.message.toString())
                    }
                )
            }

        }
    }


    /**
     * 更新支付方式的可见性
     * @param payTypes 套餐支持的支付类型
     */
    private fun updatePayTypeVisibility(payTypes: List<Int>) {
        // All three options and both dividers are hidden first, so an option stays visible only if
        // its type is in payTypes. An empty list leaves every option hidden, and this method checks none
        // of them.
        findViewById<CustomRadioButton>(R.id.rb_wx).visibility = View.GONE
        findViewById<CustomRadioButton>(R.id.rb_ali).visibility = View.GONE
        findViewById<CustomRadioButton>(R.id.rb_paypal).visibility = View.GONE

        findViewById<View>(R.id.v_line_1).visibility = View.GONE
        findViewById<View>(R.id.v_line_2).visibility = View.GONE

        // 支付类型：1 支付宝，2 微信，6 PayPal
        if(payTypes.contains(6)){
            findViewById<CustomRadioButton>(R.id.rb_paypal).visibility = View.VISIBLE
            findViewById<CustomRadioButton>(R.id.rb_paypal).isChecked = true
        }

        if(payTypes.contains(2)){
            findViewById<CustomRadioButton>(R.id.rb_wx).visibility = View.VISIBLE
            findViewById<CustomRadioButton>(R.id.rb_wx).isChecked = true
        }

        if(payTypes.contains(1)){
            findViewById<CustomRadioButton>(R.id.rb_ali).visibility = View.VISIBLE
            findViewById<CustomRadioButton>(R.id.rb_ali).isChecked = true
        }

        // Counts each entry of payTypes that is a known type. Example: [1, 2] gives a size of 2
        // and shows only v_line_1; [1, 2, 6] gives 3 and shows both dividers.
        val list= mutableListOf<Int>()
        for (i in payTypes) {
            if (i in setOf(2, 1, 6)) {
                list.add(i)
            }
        }

        if (list.size > 1) {
            findViewById<View>(R.id.v_line_1).visibility = View.VISIBLE
        }

        if (list.size > 2) {
            findViewById<View>(R.id.v_line_2).visibility = View.VISIBLE
        }
    }

    /**
     * Used for logged-out users and non-circle packages; each call also resets the choice to
     * WeChat, so any earlier choice is lost.
     */
    private fun showAllPayOptions() {
        // 展示所有支付方式
        findViewById<CustomRadioButton>(R.id.rb_wx).visibility = View.VISIBLE
        findViewById<CustomRadioButton>(R.id.rb_ali).visibility = View.VISIBLE
        findViewById<CustomRadioButton>(R.id.rb_paypal).visibility = View.VISIBLE

        // 显示所有分隔线
        findViewById<View>(R.id.v_line_1).visibility = View.VISIBLE
        findViewById<View>(R.id.v_line_2).visibility = View.VISIBLE

        // 重置选中状态
        findViewById<CustomRadioButton>(R.id.rb_wx).isChecked = true
    }

}
