/*
 * Runs the login screen: a ViewPager with phone and account login tabs, a register button, and an
 * authorization button that only works once the agreement checkbox is ticked. The authorization
 * goes through UmengShare, which needs onActivityResult forwarded to it; its callback passes the
 * access token and openid to LoginViewModel.requestLogin. Any value posted to the view model's
 * loginResult, or a UserEventLogin received from EventBus, closes the screen. The companion keeps
 * a process-wide loginActive flag and a logout request that clears the stored user and posts
 * UserEventLogout.
 */
package com.talradex.quickback.ui.login

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.api.ApiService
import app.base.launchRequest
import app.config.AppConfig
import app.common.lib.ui.login.AccountLoginFragment
import app.login.LoginViewModel
import app.common.lib.ui.login.PhoneLoginFragment
import app.share.UmengShare
import app.util.AdManager
import app.util.LanguageSettings
import app.util.SpannableUtil
import app.util.DeviceIdProvider
import app.util.dpToPx
import app.util.showToast
import app.util.trackEvent
import app.util.trackGaEvent
import app.util.trackGaPageView
import app.common.lib.widget.ProtocolClickableSpan
import app.common.lib.widget.TabIndicatorHelper
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseVmActivity
import com.talradex.quickback.model.BaseModel
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogin
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.ui.register.NewRegisterActivity
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class LoginActivity : BaseVmActivity<LoginViewModel>() {

	private val tag = LoginActivity::class.java.simpleName

	/**
	 * Lazy, so the titles are read from resources once the activity exists; the two fragment
	 * instances are created once and reused by the pager adapter.
	 */
	private val tabs by lazy {
		arrayOf(
			resources.getString(R.string.login_phone) to PhoneLoginFragment(),
			resources.getString(R.string.accounts_login) to AccountLoginFragment())
	}

	override fun getViewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java

	override fun isStatusBarTransparent(): Boolean = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results that carry data are passed on; a result without data is ignored here.
        if (data != null) {
            UmengShare.handleActivityResult(
                this,
                requestCode,
                resultCode,
                data
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_login)
		setupViews()
		bindListeners()

        // Both trackers record the page once per creation, with the app name sent as the channel
        // id.
        trackEvent("login-number", mapOf(
            "channel-id" to AppConfig.appName
        ))
        trackGaPageView(mapOf(
            "documentTitle" to "login-number"
        ))
    }

	override fun onDestroy() {
        // The flag lives in the companion, so it outlives this instance. The agreement spans were
        // built with this activity, so the text and movement method are cleared before it is
        // destroyed.
        loginActive = false
        tv_user_agreement.text = null
        tv_user_agreement.movementMethod = null
		super.onDestroy()
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
	fun onUserLogin(event: UserEventLogin) {
		Log.i(tag, "onUserLogin")
		// Result code 2 goes back to the caller before the screen closes.
		setResult(2)
		finish()
	}

	private fun bindListeners() {
		iv_back?.setOnClickListener { onBackClick(it) }
		bt_register.setOnClickListener { onRegisterClick(it) }
		iv_wx_chat.setOnClickListener { onWxLoginClick(it) }
	}

	@Suppress("DEPRECATION")
	private fun setupViews() {
        AdManager.init(this, null)
		iv_back?.setColorFilter(Color.BLACK)
		// Tab labels come from the adapter's getPageTitle below.
		tab.setupWithViewPager(vp)
		val indicatorHelper = TabIndicatorHelper()
		indicatorHelper.attach(tab)
        indicatorHelper.setIndicatorColor(ContextCompat.getColor(this, R.color.color_0068FF))
        indicatorHelper.setIndicatorWidth(24.dpToPx())
        indicatorHelper.setIndicatorHeight(3.dpToPx())
        indicatorHelper.commit()
		// FragmentPagerAdapter is deprecated, which the suppression on setupViews covers; getItem
		// returns the same instances held in tabs.
		vp.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
			override fun getCount(): Int = tabs.size
			override fun getItem(position: Int): Fragment = tabs[position].second
			override fun getPageTitle(position: Int): CharSequence = tabs[position].first
		}
		// Each emission closes the screen whatever the model holds, since onModelChanged ignores
		// it.
		viewModel.loginResult.observe(this) { onModelChanged(it) }
        // LinkMovementMethod makes the clickable spans in the agreement text respond to taps.
        tv_user_agreement.movementMethod = LinkMovementMethod.getInstance()

        val userAgreement: TextView = tv_user_agreement
        // Only language codes are compared, so any Chinese locale gets the Chinese text and every
        // other locale gets the English one.
        userAgreement.text = if (LanguageSettings.getLocale().language == Locale("zh").language) {
            SpannableUtil.of("已阅读并同意")
                .append("《隐私政策》")
                .setColor(Color.parseColor("#0068FF"))
                .addSpan(ProtocolClickableSpan(this, "portal.example/views/protocol/agreement?type=2"))
                .append("和")
                .append("《用户协议》")
                .setColor(Color.parseColor("#0068FF"))
                .addSpan(ProtocolClickableSpan(this, "portal.example/views/protocol/agreement?type=1"))
                .build()
        } else {
            SpannableUtil.of("Please read and agree to our")
                .append("《Privacy Agreement》")
                .setColor(Color.parseColor("#0068FF"))
                .addSpan(ProtocolClickableSpan(this, "portal.example/views/protocol/agreement?type=2"))
                .append("and")
                .append("《User Agreement》")
                .setColor(Color.parseColor("#0068FF"))
                .addSpan(ProtocolClickableSpan(this, "portal.example/views/protocol/agreement?type=1"))
                .build()
        }
	}

	private fun onBackClick(view: View) {
		finish()
	}

	private fun onRegisterClick(view: View) {
        openActivity(NewRegisterActivity::class.java)
        // Finishing here means Back from registration does not return to this screen.
        this@LoginActivity.finish()
	}

	private fun onWxLoginClick(view: View) {
        // Without the ticked agreement the user only sees a toast and no tracking or authorization
        // happens.
        if (!cb_user_agreement.isChecked) {
            val message = resources.getString(R.string.login_confirm_protocol)
            showToast(message)
            return
        }
        trackEvent("login-wxbutton")
        trackGaEvent(mapOf(
            "eventCategory" to "login-wxbutton",
            "eventAction" to "default"
        ))
		// If the result map is null, both values are null and the login request is still sent.
		UmengShare.authorize(this) { result ->
            val accessToken = result?.get("access_token")
            val openId = result?.get("openid")
			viewModel.requestLogin(5, accessToken = accessToken, openId = openId)
        }
	}

	private fun onModelChanged(model: BaseModel<*>) {
		finish()
	}

	companion object {

		/**
		 * Shared by all instances; set from outside through setLoginActive and reset to false in
		 * onDestroy.
		 */
		private var loginActive = false

		fun isLoginActive() = loginActive

		fun setLoginActive(value: Boolean) { loginActive = value }

		fun requestLogout() {
			// A nonzero response code keeps the local user and shows nothing. The device id goes as
			// imei; the token rides in the Authorization header.
			launchRequest({
				val responseModel = ApiService.getInstance().logout(DeviceIdProvider.getDeviceId())
				if (responseModel.code != 0) return@launchRequest
				// The stored user is cleared first, then the event and toast are posted on the
				// main thread through GlobalScope.
				User.clearLoginUser()
				GlobalScope.launch(Dispatchers.Main) {
					EventBus.getDefault().post(UserEventLogout())
					if (LanguageSettings.getLocale().language == Locale("zh").language) {
						showToast("登出成功")
					} else {
						showToast("Logout success")
					}
				}
			})
		}

	}

}
