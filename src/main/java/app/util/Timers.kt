/*
 * Shows a countdown on a text view. onTick disables the view and writes the prefix plus the whole
 * seconds left. onFinish enables it again and restores the text it had when the timer was made,
 * and ResendCountDownTimer then runs its callback.
 */
package app.util

import android.os.CountDownTimer
import android.widget.TextView

/**
 * The verification-code countdown on its button: disabled and showing the seconds left while it
 * runs; on finish (or a failed request calling onFinish) enabled again with its first text.
 */
open class VerifyCodeCountDownTimer(
    private val view: TextView,
    millisInFuture: Long,
    countDownInterval: Long,
    private val prefix: String = "",
) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * Captured at construction, so the timer must be made while the view still shows its idle
     * text.
     */
    private val idleText: CharSequence = view.text

    override fun onTick(millisUntilFinished: Long) {
        view.isEnabled = false
        // Rounds up: 59001 ms left shows "60s", and 59000 ms shows "59s".
        view.text = "$prefix${(millisUntilFinished + 999) / 1000}s"
    }

    override fun onFinish() {
        view.isEnabled = true
        view.text = idleText
    }
}

/** The same countdown on the log-off screen, with what to do once it has run out. */
class ResendCountDownTimer(
    view: TextView,
    millisInFuture: Long,
    countDownInterval: Long,
    prefix: String,
    private val tag: String,
    private val finished: () -> Unit,
) : VerifyCodeCountDownTimer(view, millisInFuture, countDownInterval, prefix) {
    override fun onFinish() {
        // The view is restored before finished runs, so the callback already sees the idle text.
        super.onFinish()
        finished()
    }
}
