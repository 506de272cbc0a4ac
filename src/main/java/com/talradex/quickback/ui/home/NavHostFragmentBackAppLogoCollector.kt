/*
 * Shows up to five app logos for a flow of app lists. Each emitted list goes through emit to
 * updateAppLogos, which first stores it on back.appList and then checks the five fixed image
 * slots, iv_app_1 to iv_app_5, in order. Slot n is made visible and given the logo of the app at
 * index n-1 when the list is long enough, and hidden otherwise, so each emission redraws all five
 * slots.
 */
package com.talradex.quickback.ui.home

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.util.ImageLoader
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.AppBean
import kotlinx.coroutines.flow.FlowCollector

class NavHostFragmentBackAppLogoCollector (private val back: NavHostFragmentBack) : FlowCollector<List<AppBean>> {
    suspend fun updateAppLogos(apps: List<AppBean>) {
        back.appList = apps
        // Example: a list of three apps fills slots 1 to 3 with apps[0] to apps[2] and sets slots
        // 4 and 5 to GONE. An empty list hides all five, and apps past the fifth are never shown.
        if (apps.size > 0) {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_1).visibility = View.VISIBLE
            ImageLoader.loadImage(MyApplication.appContext(), apps[0].logo, back.requireView().findViewById(
                R.id.iv_app_1
            ), 12)
        } else {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_1).visibility = View.GONE
        }
        if (apps.size > 1) {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_2).visibility = View.VISIBLE
            ImageLoader.loadImage(MyApplication.appContext(), apps[1].logo, back.requireView().findViewById(
                R.id.iv_app_2
            ), 12)
        } else {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_2).visibility = View.GONE
        }
        if (apps.size > 2) {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_3).visibility = View.VISIBLE
            ImageLoader.loadImage(MyApplication.appContext(), apps[2].logo, back.requireView().findViewById(
                R.id.iv_app_3
            ), 12)
        } else {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_3).visibility = View.GONE
        }
        if (apps.size > 3) {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_4).visibility = View.VISIBLE
            ImageLoader.loadImage(MyApplication.appContext(), apps[3].logo, back.requireView().findViewById(
                R.id.iv_app_4
            ), 12)
        } else {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_4).visibility = View.GONE
        }
        if (apps.size > 4) {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_5).visibility = View.VISIBLE
            ImageLoader.loadImage(MyApplication.appContext(), apps[4].logo, back.requireView().findViewById(
                R.id.iv_app_5
            ), 12)
        } else {
            back.requireView().findViewById<AppCompatImageView>(R.id.iv_app_5).visibility = View.GONE
        }
    }

    /**
     * This is the FlowCollector entry point, so each emitted list is handled inside the collecting
     * coroutine.
     */
    override suspend fun emit(value: List<AppBean>) {
        updateAppLogos(value)
    }
}
