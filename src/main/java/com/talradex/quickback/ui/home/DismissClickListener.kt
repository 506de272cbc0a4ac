/*
 * Click callback, usable as a (View) -> Unit, that dismisses the BottomDialog it holds.
 */
package com.talradex.quickback.ui.home

import android.view.View
import app.ui.BottomDialog

class DismissClickListener(
    private val dialog: BottomDialog
) : (View) -> Unit {
    override fun invoke(it: View) {
        dialog.dismiss()
    }
}
