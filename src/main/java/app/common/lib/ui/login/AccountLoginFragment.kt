/*
 * Reads the account and password fields, checks the agreement box on the host screen, and asks the
 * shared login view model to sign in with type 2. Validation problems show a toast. Server
 * refusals are shown through the observer that showLoginErrors installs.
 */
package app.common.lib.ui.login

import android.os.Bundle
import android.view.View
import android.widget.EditText
import app.base.BaseVmFragment
import app.login.LoginViewModel
import app.util.showToast
import com.talradex.quickback.R

/**
 * The login screen's account tab: an e-mail address or phone number with its password (type 2).
 * Success posts the login event, which closes the login screen.
 */
class AccountLoginFragment : BaseVmFragment<LoginViewModel>() {

    override val layoutId: Int get() = R.layout.fragment_account_login

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_forget_password).setOnClickListener { openForgetPassword() }
        view.findViewById<View>(R.id.btn_login).setOnClickListener {
            // The agreement is checked before the fields are read. An unticked box shows its own
            // toast and stops the login.
            if (!isAgreementChecked()) return@setOnClickListener
            // The account is trimmed, but the password is not, so spaces in the password are sent
            // as typed.
            val account = view.findViewById<EditText>(R.id.et_account).text.toString().trim()
            val password = view.findViewById<EditText>(R.id.et_password).text.toString()
            if (account.isEmpty() || password.isEmpty()) {
                showToast(getString(R.string.login_input_hint))
                return@setOnClickListener
            }
            // The account text always goes in the email argument, whether the user typed an
            // address or a phone number.
            viewModel.requestLogin(type = 2, email = account, password = password)
        }
        // This is called from onViewCreated because the observer it adds needs viewLifecycleOwner,
        // which exists only once the view does.
        showLoginErrors()
    }
}
