package com.talradex.quickback.model

import java.io.Serializable

class OrderRecord(
    var id: Int? = null,
    var orderNo: String? = null,
    var createdAt: String? = null,
    var updatedAt: String? = null,
    var expiredAt: String? = null,
    var realCoin: Double? = null,
    var type: Int = 0,
    var status: Int = 0,
    var payStatus: Int = 0,
    var detail: OrderDetail? = null,
) : Serializable

class OrderDetail(
    var appPackage: List<AppPackage>? = null,
    var os_types: List<OsType>? = null,
    var card_types: CardType? = null,
) : Serializable

class OrderPayResult(var sum_coin: Double = 0.0)

class RechargeRecord(
    var createAt: String? = null,
    var payPackageName: String? = null,
    var rechargeMoney: Double? = null,
    var payType: Int? = null,
    var payTimeAt: String? = null,
    var tradeNo: String? = null,
)

class CardType(
    var id: Int = 0,
    var name: String = "",
    var is_select: Boolean = false,
    var is_default: Int = 0,
    var amount: CardAmount = CardAmount(),
) : Serializable

class CardAmount(var real_coin: String = "0") : Serializable

class ResourcePrice(var real_coin: String? = null)

class Device(var deviceModel: String? = null, var osType: Int = 0)

class DeviceX(var type: Int = 0, var num: Int = 0, var name: String? = null, var up_limit: String? = null)

class PayPackage(
    var id: Int = 0,
    var name: String = "",
    var intro: String = "",
    var money: String? = null,
    var dollar_money: String? = null,
    var purchase_money: String? = null,
    var money_per_month: String? = null,
    var dollar_money_per_month: String? = null,
    var recharge_money: String? = null,
    var dollar_recharge_money: String? = null,
    var purchase_tip: String? = null,
    var is_circle_recharge: Int = 0,
    var contract_pay_type: List<Int> = emptyList(),
    var sort: Int = 0,
    var select: Boolean = false,
    var equal_coin: Int? = null,
)

class PayParams(
    var id: Int? = null,
    var aliConfig: AliConfig? = null,
    var wxchatConfig: WxConfig? = null,
    var paypalConfig: PaypalConfig? = null,
)

class AliConfig(var order_str: String? = null)

class WxConfig(
    var appid: String? = null,
    var noncestr: String? = null,
    var packageValue: String? = null,
    var partnerid: String? = null,
    var prepayid: String? = null,
    var sign: String? = null,
    var timestamp: String? = null,
)

class PaypalConfig(var orderId: String? = null)
