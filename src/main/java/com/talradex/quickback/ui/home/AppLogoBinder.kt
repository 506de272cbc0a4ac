/*
 * Receives each emitted app list, stores the whole list in the fragment's appList, and fills five
 * fixed image slots from the first five entries. Slot n is made visible and given the logo of
 * list[n-1] when the list has more than n-1 items. Otherwise the slot is set to GONE, so icons
 * left from a longer earlier list disappear.
 */
package com.talradex.quickback.ui.home

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.util.ImageLoader
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集到应用列表后保存列表，并显示前 5 个应用图标，不足的位置隐藏。
 */
 class AppLogoBinder(
    private val fragment: NavHostFragment
) : FlowCollector<List<AppBean>> {
    /**
     * Delegates to an extension on NavHostFragment so the body can use the fragment's members,
     * such as appList and requireView, directly.
     */
    override suspend fun emit(value: List<AppBean>) = fragment.showAppLogos(value)

    /**
     * Every slot lookup goes through requireView, so emissions must arrive while the fragment has
     * a view. The list is stored before the first lookup, so it is kept even if a lookup fails.
     */
    private suspend fun NavHostFragment.showAppLogos(list: List<AppBean>) {
        // 保存完整列表
        appList = list
        // Example: a 3-item list shows slots 1 to 3 and hides slots 4 and 5, and an empty list
        // hides all five.
        if (list.size > 0) {
            val iv = requireView().findViewById<AppCompatImageView>(R.id.iv_app_1)
            iv.visibility = View.VISIBLE
            ImageLoader.instance.loadImage(MyApplication.getContext(), list[0].logo, iv, 12)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_app_1).visibility = View.GONE
        }
        if (list.size > 1) {
            val iv = requireView().findViewById<AppCompatImageView>(R.id.iv_app_2)
            iv.visibility = View.VISIBLE
            ImageLoader.instance.loadImage(MyApplication.getContext(), list[1].logo, iv, 12)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_app_2).visibility = View.GONE
        }
        if (list.size > 2) {
            val iv = requireView().findViewById<AppCompatImageView>(R.id.iv_app_3)
            iv.visibility = View.VISIBLE
            ImageLoader.instance.loadImage(MyApplication.getContext(), list[2].logo, iv, 12)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_app_3).visibility = View.GONE
        }
        if (list.size > 3) {
            val iv = requireView().findViewById<AppCompatImageView>(R.id.iv_app_4)
            iv.visibility = View.VISIBLE
            ImageLoader.instance.loadImage(MyApplication.getContext(), list[3].logo, iv, 12)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_app_4).visibility = View.GONE
        }
        if (list.size > 4) {
            val iv = requireView().findViewById<AppCompatImageView>(R.id.iv_app_5)
            iv.visibility = View.VISIBLE
            ImageLoader.instance.loadImage(MyApplication.getContext(), list[4].logo, iv, 12)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_app_5).visibility = View.GONE
        }
    }
}
