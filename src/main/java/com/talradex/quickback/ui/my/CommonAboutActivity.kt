/*
 * Shows the app's label and its version name, both read from the package manager, in the about
 * screen's two text views.
 */
package com.talradex.quickback.ui.my

import android.os.Bundle
import android.widget.TextView
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity

/** About: the app's name and version. */
class CommonAboutActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_common_about

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_about_name).text = applicationInfo.loadLabel(packageManager)
        // A missing version name becomes an empty string, so the formatted line still shows, just
        // without a number.
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        findViewById<TextView>(R.id.tv_about_version).text = getString(R.string.about_version, version)
    }
}
