/*
 * Turns a payment request into a PayResult and delivers it through the callback. pay works out the
 * answer at once, records a ticket, and posts delivery to the main thread, where the answer is
 * given only if the ticket is still pending. The three PayType values are compared by identity,
 * and the several getters return those same instances. setTestResult overrides every answer for
 * the whole process until it is set back to null.
 */
package app.pay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import app.pay.alipay.AliPayRequest
import app.pay.callback.PayCallback
import app.pay.callback.PayResult
import app.pay.paypal.PayPalRequest
import app.pay.wxpay.WxPayRequest

/**
 * Pays a recharge order through a channel: WeChat Pay, Alipay or PayPal, each with its request.
 *
 * The payment apps and SDKs are a billing stand-in (none is served to this build) that answers
 * unpaid: WeChat Pay fails as on a device without WeChat, Alipay and PayPal answer cancelled (the
 * cashier is left without paying), and a request without an order fails. Only a test's own call
 * ([setTestResult]) makes it answer otherwise. The answer reaches the callback on the main thread;
 * [clear] drops the answers not yet given (the paying screen is gone).
 */
object PayManager {

    /** A payment channel. */
    class PayType internal constructor(val name: String)

    @JvmField
    val wxPay = PayType("wxpay")

    @JvmField
    val aliPay = PayType("alipay")

    @JvmField
    val payPal = PayType("paypal")

    /**
     * Aliases that all return the same three instances, so callers can use either name.
     */
    fun wxPayType(): PayType = wxPay

    fun aliPayType(): PayType = aliPay

    fun getWxPay(): PayType = wxPay

    fun getAliPay(): PayType = aliPay

    fun getPayPal(): PayType = payPal

    /**
     * Bound to the main looper, so delivery runs on the main thread whatever thread pay is called
     * from.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Tickets of answers that have been posted but not yet delivered; every access is synchronized
     * on the list itself.
     */
    private val pending = ArrayList<Any>()

    @Volatile
    private var testStatus: Int? = null

    fun pay(activity: Activity, type: PayType, request: Any, callback: PayCallback) {
        val result = answer(type, request)
        // A fresh object per call, so each posted answer is matched by identity and clear can
        // cancel it without touching the Handler.
        val ticket = Any()
        synchronized(pending) { pending += ticket }
        main.post {
            // remove returns false once clear has run, so a cleared answer is dropped silently,
            // and no answer is delivered twice.
            if (synchronized(pending) { pending.remove(ticket) }) {
                // Any status other than SUCCESS or CANCEL, including a value set by a test, goes
                // to onFail.
                when (result.status) {
                    PayResult.SUCCESS -> callback.onSuccess(result)
                    PayResult.CANCEL -> callback.onCancel(result)
                    else -> callback.onFail(result)
                }
            }
        }
    }

    fun clear() {
        synchronized(pending) { pending.clear() }
    }

    /**
     * Test hook: every later payment answers [status] (PayResult.SUCCESS, FAIL or CANCEL); null
     * gives back the stand-in's own unpaid answers.
     */
    @JvmStatic
    @VisibleForTesting
    fun setTestResult(status: Int?) {
        testStatus = status
    }

    private fun answer(type: PayType, request: Any): PayResult {
        testStatus?.let { return PayResult(type.name, it, "answer set by a test") }
        // PayType has no equals, so the when branches match by identity; a request of the wrong
        // class gives null and counts as having no order.
        val order = when (type) {
            wxPay -> (request as? WxPayRequest)?.prepayId
            aliPay -> (request as? AliPayRequest)?.orderString
            else -> (request as? PayPalRequest)?.orderId
        }
        // The text "null" counts as missing too. Example: an AliPayRequest whose order string was
        // never set holds "", which is blank, so the answer is FAIL.
        if (order.isNullOrBlank() || order == "null") {
            return PayResult(type.name, PayResult.FAIL, "no order to pay")
        }
        return if (type == wxPay) {
            PayResult(type.name, PayResult.FAIL, "WeChat is not installed")
        } else {
            PayResult(type.name, PayResult.CANCEL, "payment not completed")
        }
    }
}
