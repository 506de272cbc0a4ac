/*
 * Keeps an amount between 0 and a limit and shows it between a minus and a plus button. Every
 * change, from the buttons or from a lower limit, goes through change, which clamps the value,
 * skips it when nothing changed, redraws through refresh and then calls the listener; refresh
 * greys out whichever button would leave the range.
 */
package com.talradex.quickback.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talradex.quickback.R

/**
 * A "- amount +" picker from 0 to the stock limit (setGoods_storage). Every change calls the
 * listener with (this view, the new amount, true when the user made it).
 */
class AmountView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var amount = 0
    /**
     * The limit starts at 1, so before setGoods_storage is called plus can raise the amount once.
     */
    private var goodsStorage = 1
    private var listener: ((View, Int, Boolean) -> Unit)? = null
    private val minusView: TextView
    private val amountView: TextView
    private val plusView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        inflate(context, R.layout.view_amount, this)
        minusView = findViewById(R.id.amount_minus)
        amountView = findViewById(R.id.amount_value)
        plusView = findViewById(R.id.amount_plus)
        minusView.setOnClickListener { change(amount - 1, true) }
        plusView.setOnClickListener { change(amount + 1, true) }
        refresh()
    }

    /** The highest amount that can be picked; a lower limit pulls the current amount down. */
    fun setGoods_storage(max: Int) {
        // A negative limit counts as 0. With amount 5, setGoods_storage(3) moves it to 3 and calls
        // the listener with byUser false, while a higher limit only redraws.
        goodsStorage = max.coerceAtLeast(0)
        if (amount > goodsStorage) change(goodsStorage, false) else refresh()
    }

    fun setOnAmountChangeListener(listener: (View, Int, Boolean) -> Unit) {
        this.listener = listener
    }

    private fun change(value: Int, byUser: Boolean) {
        val next = value.coerceIn(0, goodsStorage)
        // A clamped value equal to the current one calls no listener.
        if (next == amount) return
        amount = next
        refresh()
        listener?.invoke(this, amount, byUser)
    }

    private fun refresh() {
        amountView.text = amount.toString()
        minusView.isEnabled = amount > 0
        plusView.isEnabled = amount < goodsStorage
        val on = ContextCompat.getColor(context, R.color.text_primary)
        val off = ContextCompat.getColor(context, R.color.text_hint)
        minusView.setTextColor(if (minusView.isEnabled) on else off)
        plusView.setTextColor(if (plusView.isEnabled) on else off)
    }
}
