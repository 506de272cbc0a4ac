/*
 * Collects a country code, phone number and password and asks the login view model to sign in with
 * type 1. A country picker started for result writes the chosen code back into the code label. The
 * helpers at the end of the file are shared with the account tab. They are the agreement check,
 * the error observer and the link to the password reset screen.
 */
package app.common.lib.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.base.BaseVmFragment
import app.login.LoginViewModel
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.ui.countrycode.ChooseCountryCodeActivity
import com.talradex.quickback.ui.user.ForgetPasswordActivity

/**
 * The login screen's phone tab: country code, phone number and password (type 1). Success posts
 * the login event, which closes the login screen; a refused login shows the server's message.
 */
class PhoneLoginFragment : BaseVmFragment<LoginViewModel>() {

    /**
     * The same request code is matched in onActivityResult below, so that results from other
     * requests are ignored.
     */
    private val countryCodeRequest = 5

    override val layoutId: Int get() = R.layout.fragment_phone_login

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val countryCode = view.findViewById<TextView>(R.id.tv_country_code)
        ChooseCountryCodeActivity.bind(this, countryCode, countryCodeRequest)
        view.findViewById<View>(R.id.tv_forget_password).setOnClickListener { openForgetPassword() }
        view.findViewById<View>(R.id.btn_login).setOnClickListener {
            if (!isAgreementChecked()) return@setOnClickListener
            val phone = view.findViewById<EditText>(R.id.et_phone).text.toString().trim()
            val password = view.findViewById<EditText>(R.id.et_password).text.toString()
            if (phone.isEmpty() || password.isEmpty()) {
                showToast(getString(R.string.login_input_hint))
                return@setOnClickListener
            }
            // The label text is sent as shown, prefix included, for example "+86".
            viewModel.requestLogin(type = 1, countryCode = countryCode.text.toString(), mobile = phone, password = password)
        }
        showLoginErrors()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == countryCodeRequest && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra falls back to 86, and the "+" is added here, so an extra of 44 shows
            // "+44". If the view is gone, nothing is written.
            view?.findViewById<TextView>(R.id.tv_country_code)?.text = "+${data.getIntExtra("country_code", 86)}"
        }
    }
}

/** The login tabs' shared steps. */
internal fun BaseVmFragment<LoginViewModel>.showLoginErrors() {
    // The server's message for a refused login (code 10001); HTTP errors are shown by the launcher.
    viewModel.errorMessage.value = null
    // LiveData replays its last value to a new observer, which is why the value is cleared to null
    // on the line above. The null and empty check then keeps an old message from showing again
    // when the view is recreated.
    viewModel.errorMessage.observe(viewLifecycleOwner) { if (!it.isNullOrEmpty()) showToast(it) }
}

/** The agreement box lives on the login screen; a login waits until it is ticked. */
internal fun Fragment.isAgreementChecked(): Boolean {
    // The checkbox is looked up in the host activity. A missing activity or checkbox counts as
    // unticked, so the hint toast is shown.
    if (activity?.findViewById<CheckBox>(R.id.cb_user_agreement)?.isChecked == true) return true
    showToast(getString(R.string.login_confirm_protocol))
    return false
}

/**
 * requireContext throws when the fragment is detached. The click listeners that call this run only
 * while the view, and so the fragment, is attached.
 */
internal fun Fragment.openForgetPassword() = startActivity(Intent(requireContext(), ForgetPasswordActivity::class.java))
