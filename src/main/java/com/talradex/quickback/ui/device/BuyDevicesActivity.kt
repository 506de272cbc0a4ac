/*
 * Lets the user set quantities per device type and optionally pick a card, shows the coin total,
 * and passes the selection on to order confirmation. onCreate loads the device and card lists from
 * two network calls and wires both adapters. Each card tap or quantity change shows a loading
 * state and calls requestPrice, which asks the server to price the current selection and writes
 * the result into tv_sum. The next button sends tv_sum's text as the total, so it forwards
 * whatever the last price response wrote.
 */
package com.talradex.quickback.ui.device

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.api.ApiService
import app.base.launchRequest
import app.buyservice.CardTypeAdapter
import app.device.adapter.DeviceAmountAdapter
import app.style.TextStyleUtils
import app.util.SpannableUtil
import app.util.logError
import app.util.showToast
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.CardType
import com.talradex.quickback.model.DeviceX
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.buyservice.ConfirmOrderActivity
import kotlinx.android.synthetic.main.activity_buy_devices.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.Serializable

class BuyDevicesActivity : BaseActivity() {
    /**
     * Each item's num is changed in place by the amount listener; a device counts as selected
     * wherever num != 0.
     */
    private var deviceList: MutableList<DeviceX> = mutableListOf()
    private val deviceAdapter by lazy {
        DeviceAmountAdapter(arrayListOf())
    }

    private var cardList: MutableList<CardType> = mutableListOf()
    private val cardAdapter by lazy {
        CardTypeAdapter()
    }

    private var selectedCoin = 0
    /**
     * Null means no card is chosen; this choice decides the order type sent to the server and to
     * the next screen.
     */
    private var selectedCard: CardType? = null

    override fun getLayoutId() = R.layout.activity_buy_devices

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tv_next.text = ""
        tv_sum.text = "0"
        tv_have_gold.text = "${User.user.user_resource?.coin}"
        tv_time_content.text = SpannableUtil.of("")
            .append("${User.user.user_resource?.expired_at}")
            .build()
        TextStyleUtils.setRoundBackground(cl_next, "", 8f)
        rv_time.layoutManager = LinearLayoutManager(this@BuyDevicesActivity, LinearLayoutManager.HORIZONTAL, false)

        launchRequest({
            deviceList.addAll(ApiService.getInstance().getOsTypes().data!!.items)

            cardList.addAll(ApiService.getInstance().getCardTypeAmount(mapOf("type" to 4)).data!!.items)

            // When expired_time is zero or below, the first card with is_default == 1 is
            // preselected and its real_coin becomes the starting total.
            if (User.user.expired_time!! <= 0) {
                selectedCard = cardList.filter { it.is_default == 1 }[0]
                selectedCoin = cardList.filter { it.is_default == 1 }[0].amount.real_coin.toInt()
            }

            // Adapter and text updates are dispatched to the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                deviceAdapter.setDevices(deviceList)
                cardAdapter.setCards(cardList)
                tv_sum.text = "$selectedCoin"
            }
        }, { logError("getDeviceList() ${it.message}") })

        rv_time.adapter = cardAdapter
        cardAdapter.setItemClickListener {
            // The handler reads is_select after the tap, so it relies on the adapter having
            // already updated that flag for the tapped item.
            if (cardList[it].is_select) {
                selectedCard = cardList[it]
                selectedCoin = cardList[it].amount.real_coin.toInt()
            } else {
                selectedCard = null
                selectedCoin = 0
            }
            // requestPrice calls hideLoading on each of its paths, including failure.
            showLoading()
            requestPrice()
        }

        rv_device.layoutManager = LinearLayoutManager(this@BuyDevicesActivity, LinearLayoutManager.VERTICAL, false)
        rv_device.setHasFixedSize(true)
        rv_device.adapter = deviceAdapter
        // pos indexes deviceList, so the adapter must keep the same order as the list it was given
        // in setDevices.
        deviceAdapter.setAmountChangeListener { pos, num, _ ->
            deviceList[pos].num = num
            showLoading()
            requestPrice()
        }

        cl_next.setOnClickListener {
            // With no device quantities set, only a toast is shown, even if a card is selected.
            val devices = deviceList.filter { it.num != 0 }
            if (devices.isEmpty()) {
                showToast("")
                return@setOnClickListener
            }

            startActivity(Intent(this@BuyDevicesActivity, ConfirmOrderActivity::class.java).apply {
                putExtra("totalPrice", tv_sum.text.toString())
                // Type 3 means devices only and 6 means devices with a card, matching the types
                // used in requestPrice.
                putExtra("type", if (selectedCard == null) 3 else 6)
                selectedCard?.let { putExtra("mCard", it as Serializable) }
                // The device extra is a JSON array string with type, num and name for each
                // selected device.
                putExtra("device", Gson().toJson(JsonArray().apply {
                    devices.forEach {
                        add(JsonObject().apply {
                            addProperty("type", it.type)
                            addProperty("num", it.num)
                            addProperty("name", it.name)
                        })
                    }
                }))
            })
        }
    }

    private fun requestPrice() {
        launchRequest({
            val devices = deviceList.filter { it.num != 0 }
            // With neither devices nor a card, no request is made and the total is reset to 0.
            if (devices.isEmpty() && selectedCard == null) {
                tv_sum.post {
                    tv_sum.text = "0"
                }
                hideLoading()
                return@launchRequest
            }
            val response = ApiService.getInstance().getResourcePrice(hashMapOf("os_types" to JsonArray().apply {
                devices.forEach {
                    add(JsonObject().apply {
                        addProperty("type", it.type)
                        addProperty("num", it.num)
                    })
                }
            }, "card_type_id" to (selectedCard?.id ?: 0), "type" to if (devices.isNotEmpty()) {
                if (selectedCard == null) 3 else 6
            } else {
                4
            }))
            hideLoading()
            tv_sum.post {
                // The price is truncated to an Int before display, so 12.9 is shown as 12.
                tv_sum.text = response.data?.real_coin?.toInt().toString()
            }
        }, { hideLoading(); logError("getPrice() error") })
    }
}
