/*
 * Shows a package purchase screen where the user can add an optional card type to a package and
 * see the total coin cost before going to order confirmation. onCreate reads the user and the
 * package, then renders the fixed details. That step also picks a first payType and attaches the
 * shared card adapter to one of two lists. A coroutine then loads the card types and the remaining
 * service time, and on the main thread feeds updatePrice, which computes the total, resets payType
 * and records the chosen card. The next button forwards the package, the displayed total, payType
 * and any chosen card to ConfirmOrderActivity.
 */
package com.talradex.quickback.ui.buyservice

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.CardType
import com.talradex.quickback.model.PackageX
import com.talradex.quickback.model.User
import com.talradex.quickback.widget.MediumBoldTextView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import app.style.TextStyleUtils

import app.api.ApiService
import app.base.launchSafely
import app.buyservice.CardTypeAdapter
import app.util.SpannableUtil
import app.util.logError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// 购买服务页面
class BuyServiceActivity : BaseActivity() {
    /**
     * Null until the card request returns; while null, updatePrice finds no card and prices the
     * package alone.
     */
    private var cardTypes: List<CardType>? = null
    /**
     * Written on each card click and passed to updatePrice; nothing else reads it.
     */
    private var selectedPosition = 0
    private var user: User? = null
    private var packageInfo: PackageX? = null
    /**
     * The card counted in the last total, or null when the priced card was not selected; forwarded
     * as the "mCard" extra.
     */
    private var selectedCard: CardType? = null
    /**
     * Purchase mode sent to the confirm screen as "type"; the shown code sets 1, 2 or 5.
     * renderPackageDetails sets the first value, the card request reads it, and every updatePrice
     * call overwrites it.
     */
    private var payType: Int = 0
    /**
     * One adapter instance, attached by renderPackageDetails to whichever list matches the service
     * state and later filled by setCards.
     */
    private val adapter: CardTypeAdapter by lazy { CardTypeAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_service)
        run(block = {
            user = User.getUser()
        })
        // Takes the "packageX" extra, or else the first element of a "packList" list extra, and
        // casts the result to PackageX.
        packageInfo = (intent?.getSerializableExtra("packageX") ?: (intent?.getSerializableExtra("packList") as? List<*>)?.firstOrNull()) as PackageX
        //处理到期时间和充值提示
        this.renderPackageDetails()
        //绑定监听器
        this.bindListeners()

        // Runs both requests one after the other; failures reported to onError are logged with a
        // getCardList prefix.
        launchSafely(block = {
            val osTypes = JsonArray()
            if (payType == 1) {
                // Only with payType 1 does the request carry this single os_types entry; otherwise
                // the array is sent empty.
                val osType = JsonObject()
                osType.addProperty("type", "7")
                osType.addProperty("num", "1")
                osTypes.add(osType)
            }
            val cardTypesJob = ApiService.getInstance()
                .getCardTypeAmount(mapOf("os_types" to osTypes))
            val expiredTime = ApiService.getInstance().getExpirationTime().execute()
            val bytes = expiredTime.body()?.bytes()
            val jsonString = String(bytes!!, Charsets.UTF_8)
            val jsonObj = JSONObject(jsonString)
            val seconds =
                jsonObj.optJSONObject("data").optString("expires_in")
            // 主线程更新 UI
            withContext(Dispatchers.Main) {
                var cardTypeList = cardTypesJob.data
                cardTypes = cardTypeList?.items
                // For payType 1 or 5 the first card starts selected, so updatePrice(0) counts it;
                // with payType 2 no card is preselected and the total is the package price alone.
                if (payType == 1 || payType == 5) {
                    cardTypes?.firstOrNull()?.is_select = true
                }

                // Sets the first total and resets payType before the user clicks anything.
                updatePrice(0)
                // The remaining-time tip applies only when isDelResource is 0, the same branch in
                // which renderPackageDetails shows the service time.
                if (user?.isDelResource == 0) {
                    //显示剩余时间
                    showRemainingTime(seconds.toLong())
                }
                // setCards comes after the is_select change above, so the list is drawn with the
                // preselection.
                adapter.setCards(cardTypes)
            }
        }, onError = {
            logError("getCardList " + it.message)
        })
    }

    /**
     * 更新价格
     */
    private fun updatePrice(i: Int) {
        val mCard: CardType? = cardTypes?.getOrNull(i)
        // A card counts only when its is_select flag is true; an index past the end of the list,
        // or a null list, falls into the else branch.
        var sumPrice = if (mCard?.is_select == true) {
            selectedCard = mCard
            payType = 5
            // Adds the card's real_coin to the package price as whole numbers; for example,
            // real_coin 30 and price 100 give 130 with payType 5.
            mCard?.amount?.real_coin?.toInt()?.plus(packageInfo?.price?.toInt()!!) ?: 0
        } else {
            selectedCard = null
            payType = 2
            // With no selected card the total is the package price and payType becomes 2.
            packageInfo?.price?.toInt()!!
        }
        // A null user or a null isDelResource counts as 1, and payType is then 1 whatever card was
        // picked.
        if ((user?.isDelResource ?: 1) == 1) {
            //未开通服务时，未选择默认为购买基础服务
            payType = 1
        }
        // This displayed text is what goToConfirmOrder forwards as totalPrice.
        findViewById<MediumBoldTextView>(R.id.tv_sum).text = sumPrice.toString()
        //金币检测是否充足
        if (sumPrice.toDouble() > (User.getUser().user_resource?.coin?.toDouble() ?: 0.0)) {
            // Compared against the coin balance read fresh from User.getUser(), where a missing
            // balance counts as 0; for example, a total of 130 against 120 coins shows this
            // button, which opens ChargeGoldActivity.
            val goldNotEnough =
                findViewById<Button>(R.id.iv_gold_not_enough)
            goldNotEnough.visibility = View.VISIBLE
            goldNotEnough.setOnClickListener { startActivity(Intent(this, com.talradex.quickback.ui.welfare.ChargeGoldActivity::class.java)) }
        } else {
            findViewById<Button>(R.id.iv_gold_not_enough).visibility = View.GONE
        }
    }

    /**
     * Links card clicks to repricing and the next area to goToConfirmOrder; onCreate calls it
     * once.
     */
    private fun bindListeners() {

        //卡片类型选择监听器
        adapter?.setItemClickListener { position ->
            // 更新选中状态
            selectedPosition = position
            // The price uses the clicked card's is_select flag as it stands when this listener
            // runs.
            updatePrice(selectedPosition)
        }

        //下一步监听
        findViewById<ConstraintLayout>(R.id.cl_next).setOnClickListener { view ->
            goToConfirmOrder(view) }
    }

    private fun  goToConfirmOrder(v: View) {
        val intent = Intent(this, ConfirmOrderActivity::class.java)

        intent.putExtra("packageId", packageInfo?.id)
        intent.putExtra("packageName", packageInfo?.title)
        intent.putExtra("packagePrice", packageInfo?.price)
        // Passes the displayed text, not a recomputed number, so it matches whatever updatePrice
        // last wrote.
        intent.putExtra("totalPrice", findViewById<MediumBoldTextView>(R.id.tv_sum).text)

        intent.putExtra("type", payType)
        // mCard is added only when updatePrice last priced a selected card.
        selectedCard?.let {
            intent.putExtra("mCard", it)
        }
        startActivity(intent)
    }

    @SuppressLint("")
    private fun renderPackageDetails() {
        val tvHaveGold = findViewById<TextView>(R.id.tv_have_gold)
        // Shows the coin balance from a fresh User.getUser() call, not from the user field.
        tvHaveGold.text = "${User.getUser().user_resource?.coin}"
        val tvNext = findViewById<TextView>(R.id.tv_next)
        tvNext.text = ""

        //套餐名称
        val tvPackageName = findViewById<TextView>(R.id.tv_package_name)
        tvPackageName.text = packageInfo?.title

        //下一步按钮样式
        val clNext = findViewById<ConstraintLayout>(R.id.cl_next)
        TextStyleUtils.setRoundBackground(
            clNext,
            "",
            8f
        )

        //套餐价格
        val tvPackagePrice = findViewById<TextView>(R.id.tv_package_price)
        tvPackagePrice.text = packageInfo?.price + ""

        //套餐icon
        if (packageInfo?.is_lock == 0) {
            findViewById<ImageView>(R.id.iv_package_img)
                .setImageResource(R.drawable.default_package_unlocked)
        } else {
            findViewById<ImageView>(R.id.iv_package_img)
                .setImageResource(R.drawable.default_package_locked)
        }
        //显示时间
        if (user?.isDelResource == 0) {
            findViewById<ConstraintLayout>(R.id.cl_base_time).visibility = View.GONE
            // With service, payType starts at 2 if expired_time is positive and at 5 otherwise; 5
            // makes onCreate preselect the first card.
            payType = if ((user?.expired_time!!) > 0) {
                2
            } else {
                5
            }

            //recyclerView
            val optTimeRv = findViewById<RecyclerView>(R.id.rv_time)
            val spanBuilder = SpannableUtil.of("")
            spanBuilder.append("${User.getUser().user_resource?.expired_at}")
            val tvServiceTime = findViewById<TextView>(R.id.tv_service_time)
            tvServiceTime.text = spanBuilder.build()

            // Lays out the cards in a horizontal, fixed-size list; the no-service branch sets up
            // rv_opt_time the same way with the same adapter.
            optTimeRv.layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL, false
            )
            optTimeRv.setHasFixedSize(true)
            optTimeRv.adapter = adapter

        } else {
            //未开通服务，不显示到期时间
            findViewById<LinearLayout>(R.id.ll_service_time).visibility = View.GONE
            findViewById<TextView>(R.id.tv_service_time).visibility = View.GONE
            // No service means payType 1, which adds the os_types entry to the card request and
            // preselects the first card.
            payType = 1
            val errorIcon: Drawable = resources.getDrawable(R.drawable.base_service_icon)
            // 设置宽度和高度，这里设置为 40x40 像素
            errorIcon.setBounds(0, 0, 40, 40)
            //显示提示
            findViewById<TextView>(R.id.no_service_tips).visibility = View.VISIBLE
            // setCompoundDrawables draws the icon at the bounds set just above, to the left of the
            // text.
            findViewById<TextView>(R.id.no_service_tips).setCompoundDrawables(
                errorIcon,
                null,
                null,
                null
            )
            findViewById<TextView>(R.id.no_service_tips).setBackgroundColor(
                Color.parseColor(
                    "#FFEEEE"
                )
            )
            findViewById<TextView>(R.id.no_service_tips).text = "暂无时长，需要购买以下基础服务使用"

            //recyclerView
            val optTimeRv = findViewById<RecyclerView>(R.id.rv_opt_time)
            // Because of the ?. calls, a layout without rv_opt_time skips the list setup without
            // failing.
            optTimeRv?.layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL, false
            )
            optTimeRv?.setHasFixedSize(true)
            optTimeRv?.adapter = adapter
        }
    }

    /**
     * Picks a tip from the seconds the expiration request returned. At 0 it shows the used-up
     * message, and from 1 to 3600 it shows the under-one-hour warning, so 1800 warns. At 3601 or a
     * negative value it changes nothing, and the tip keeps its layout visibility.
     */
    private fun showRemainingTime(seconds: Long) {
        if (seconds == 0L) {
            val errorIcon: Drawable = resources.getDrawable(R.drawable.base_service_icon)
            // 设置宽度和高度，这里设置为 40x40 像素
            errorIcon.setBounds(0, 0, 40, 40)
            //显示提示
            findViewById<TextView>(R.id.no_service_tips).visibility = View.VISIBLE
            findViewById<TextView>(R.id.no_service_tips).setCompoundDrawables(
                errorIcon,
                null,
                null,
                null
            )
            findViewById<TextView>(R.id.no_service_tips).setBackgroundColor(
                Color.parseColor(
                    "#FFEEEE"
                )
            )
            findViewById<TextView>(R.id.no_service_tips).text = "时长已耗尽，避免数据损失，请延长时长"

        } else if (seconds in 1..3600) {
            // This branch reuses no_service_tips but sets no background colour, so the tip keeps
            // whatever background it already has.
            val warnIcon: Drawable = resources.getDrawable(R.drawable.countdown_icon)
            // 设置宽度和高度，这里设置为 40x40 像素
            warnIcon.setBounds(0, 0, 40, 40)
            //显示提示
            findViewById<TextView>(R.id.no_service_tips).visibility = View.VISIBLE
            findViewById<TextView>(R.id.no_service_tips).setCompoundDrawables(
                warnIcon,
                null,
                null,
                null
            )
            findViewById<TextView>(R.id.no_service_tips).text = "可用时长不足1小时，请提前购买时间"
        }
    }
}
