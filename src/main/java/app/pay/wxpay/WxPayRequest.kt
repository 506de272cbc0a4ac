/*
 * Every field starts empty; PayManager reads only prepayId, and a blank one makes the payment
 * fail.
 */
package app.pay.wxpay

/** A WeChat Pay payment: the fields of the server's wxchatConfig for the recharge. */
class WxPayRequest {
    var appId: String = ""
    var nonceStr: String = ""
    var packageValue: String = ""
    var partnerId: String = ""
    var prepayId: String = ""
    var sign: String = ""
    var timestamp: String = ""
}
