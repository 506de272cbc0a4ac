/*
 * Lets the user pick a card type from a horizontal list and then go on to order confirmation.
 * onCreate fills the header labels and reads the chosen OS types and app packages from the
 * launching intent. It then requests the card-type list, appends the items to cardTypes and, when
 * User.user.expired_time is zero or below, preselects the first card with is_default == 1. The
 * click listener keeps selectedCard and the tv_sum label in step, and the pay button sends the
 * label text and selectedCard on to ConfirmOrderActivity.
 */
package com.talradex.quickback.ui.my

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.base.launch
import app.buyservice.CardTypeAdapter
import app.style.TextStyleUtils
import app.util.logError
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.AppPackage
import com.talradex.quickback.model.CardType
import com.talradex.quickback.model.OsType
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.buyservice.ConfirmOrderActivity
import com.talradex.quickback.widget.MediumBoldTextView
import java.io.Serializable

class BuyAuthTimeActivity : BaseActivity() {

    /**
     * Replaced by the launching intent's "os_type" and "res_pack" extras when extras exist;
     * otherwise both lists stay empty.
     */
    private var selectedOsTypes: MutableList<OsType> = mutableListOf()
    private var selectedAppPackages: MutableList<AppPackage> = mutableListOf()

    /**
     * Null blocks the pay button; it is set by the default preselection or by clicking a card
     * whose is_select is true.
     */
    private var selectedCard: CardType? = null
    /**
     * Holds only the preselected default card's real_coin as an Int for display in tv_sum after
     * loading; it stays 0 when nothing is preselected.
     */
    private var selectedAmount: Int = 0

    private val cardTypes: MutableList<CardType> = mutableListOf()
    private val adapter = CardTypeAdapter()

    override fun getLayoutId(): Int = R.layout.activity_buy_auth_time

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_next).text = "支付"
        val user_resource = User.user.user_resource
        findViewById<TextView>(R.id.tv_have_gold).text = "可用金币" + user_resource?.coin
        TextStyleUtils.setRoundBackground(findViewById(R.id.cl_next), "#EF6C42", 8F)
        // 获取费用列表
        findViewById<RecyclerView>(R.id.rv_item_authtimes).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        intent?.extras?.let {
            selectedOsTypes = it.getSerializable("os_type") as MutableList<OsType>
            selectedAppPackages = it.getSerializable("res_pack") as MutableList<AppPackage>
        }
        launch({
            val result = ApiService.getInstance().getCardTypeAmount(mapOf())
            cardTypes.addAll(result.data?.items!!)
            // Preselection happens only when expired_time is zero or negative; with expired_time
            // 30, for example, no card is chosen and tv_sum shows 0 until the user clicks one.
            if (User.user.expired_time!! <= 0) {
                selectedCard = cardTypes.filter { it.is_default == 1 }[0]
                selectedAmount = cardTypes.filter { it.is_default == 1 }[0].amount.real_coin.toInt()
            }
            // post queues the sum label update and the list refresh on the UI thread, by which
            // time cardTypes already holds the fetched items.
            findViewById<RecyclerView>(R.id.rv_item_authtimes).post {
                findViewById<MediumBoldTextView>(R.id.tv_sum).text = selectedAmount.toString()
                findViewById<RecyclerView>(R.id.rv_item_authtimes).adapter?.notifyDataSetChanged()
            }
        }, {
            logError("getCardList() ${it.message}")
        })
        adapter.setCards(cardTypes)
        findViewById<RecyclerView>(R.id.rv_item_authtimes).adapter = adapter
        // 点击费用
        adapter.setItemClickListener {
            // The branch follows the clicked card's is_select flag at click time, so a card whose
            // flag is false clears the selection and resets the sum to 0.
            if (cardTypes[it].is_select) {
                selectedCard = cardTypes[it]
                findViewById<MediumBoldTextView>(R.id.tv_sum).text = cardTypes[it].amount.real_coin
            } else {
                selectedCard = null
                findViewById<MediumBoldTextView>(R.id.tv_sum).text = "0"
            }
        }
        // 点击支付
        findViewById<ConstraintLayout>(R.id.cl_next).setOnClickListener {
            if (selectedCard == null) {
                showToast("请选择时长")
                return@setOnClickListener
            }
            val intent = Intent(this, ConfirmOrderActivity::class.java)
            // The shown sum text, not a recomputed price, is what goes out as totalPrice.
            intent.putExtra("totalPrice", findViewById<MediumBoldTextView>(R.id.tv_sum).text)
            intent.putExtra("type", 4)
            intent.putExtra("mCard", selectedCard as Serializable)
            startActivity(intent)
        }
    }
}
