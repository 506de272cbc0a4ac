/*
 * An immutable value with no equals, so two results compare by identity; toString prints all three
 * fields, e.g. PayResult(alipay, 2, payment not completed).
 */
package app.pay.callback

/** What a payment channel answered: [status] is [SUCCESS], [FAIL] or [CANCEL]; [message] says why. */
class PayResult(val channel: String, val status: Int, val message: String) {

    companion object {
        const val SUCCESS = 0
        const val FAIL = 1
        const val CANCEL = 2
    }

    override fun toString() = "PayResult($channel, $status, $message)"
}
