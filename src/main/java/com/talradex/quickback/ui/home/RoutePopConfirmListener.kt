/*
 * Confirm-button callback that saves the selected route's app_id as the user token, then closes
 * the dialog. popList and selectedIndex are shared Ref boxes that loadRoutePops fills.
 */
package com.talradex.quickback.ui.home

import android.view.View
import app.config.AppConfig
import app.ui.BottomDialog
import com.talradex.quickback.model.RoutePop
import kotlin.jvm.internal.Ref

class RoutePopConfirmListener(
    private val popList: Ref.ObjectRef<MutableList<RoutePop>>,
    private val selectedIndex: Ref.IntRef,
    private val dialog: BottomDialog
) : (View) -> Unit {
    override fun invoke(it: View) {
        // With an empty list or a negative index the token is left unchanged, but the dialog is
        // dismissed either way.
        if (popList.element.size > 0 && selectedIndex.element >= 0) {
            AppConfig.instance.setUserToken(popList.element[selectedIndex.element].app_id.toString())
        }
        dialog.dismiss()
    }
}
