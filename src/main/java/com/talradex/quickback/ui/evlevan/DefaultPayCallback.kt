/*
 * Reacts to a payment outcome: success posts a UserInfoEvent so listeners can refresh user data,
 * then shows a toast; failure and cancel only show a toast.
 */
package com.talradex.quickback.ui.evlevan

import app.event.UserInfoEvent
import app.event.EventBus
import app.pay.callback.PayCallback
import app.pay.callback.PayResult
import app.util.showToast

class DefaultPayCallback : PayCallback {
    override fun onSuccess(payResult: PayResult) {
        EventBus.post(UserInfoEvent("updateuserinfoevent"))
        showToast("充值成功")
    }

    override fun onFailure(payResult: PayResult?) {
        showToast("支付失败")
    }

    override fun onCancel(payResult: PayResult) {
        showToast("支付取消")
    }
}
