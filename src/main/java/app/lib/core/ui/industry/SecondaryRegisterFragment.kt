/*
 * Drives e-mail sign-up with the same flow as the phone tab. A get-code tap starts the countdown
 * and asks for an e-mail code. A register tap calls observeRegistration again with a login step
 * that holds this tap's address and password, then asks to register. Unlike the phone tab there is
 * no country code, and the login uses type 2 with the address.
 */
package app.lib.core.ui.industry

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import app.base.BaseVmFragment
import app.industry.RegisterViewModel
import app.util.VerifyCodeCountDownTimer
import app.util.showToast
import com.talradex.quickback.R

/**
 * The register screen's second tab: sign-up with an e-mail address and its code (type 2). A new
 * account is logged in at once and the register screen closes.
 */
class SecondaryRegisterFragment : BaseVmFragment<RegisterViewModel>() {

    private var timer: CountDownTimer? = null

    override val layoutId: Int get() = R.layout.fragment_secondary_register

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val email = view.findViewById<EditText>(R.id.et_email)
        timer = VerifyCodeCountDownTimer(view.findViewById(R.id.tv_get_code), 59_000, 1_000)
        view.findViewById<View>(R.id.tv_get_code).setOnClickListener {
            val address = email.text.toString().trim()
            if (address.isEmpty()) {
                showToast(getString(R.string.register_email_hint))
                return@setOnClickListener
            }
            timer?.start()
            viewModel.requestEmailVerifyCode(address, "1", "", "")
        }
        view.findViewById<View>(R.id.btn_register).setOnClickListener {
            val address = email.text.toString().trim()
            val code = view.findViewById<EditText>(R.id.et_code).text.toString().trim()
            val password = view.findViewById<EditText>(R.id.et_password).text.toString()
            val invite = view.findViewById<EditText>(R.id.et_invite_code).text.toString().trim()
            if (address.isEmpty() || code.isEmpty() || password.isEmpty()) {
                showToast(getString(R.string.register_input_hint))
                return@setOnClickListener
            }
            // The observers are replaced before register is called, so this request's answer
            // reaches a login step built from this tap's address and password.
            observeRegistration(timer, R.string.email_code_send) {
                viewModel.requestLogin(type = 2, email = address, password = password)
            }
            // No country code or mobile number is passed; an empty invite code is sent as null.
            viewModel.register(2, password = password, email = address, emailCode = code, inviteCode = invite.ifEmpty { null })
        }
        // Before any register tap, only code answers and errors lead to action; a registration
        // success would just show a toast.
        observeRegistration(timer, R.string.email_code_send, null)
    }

    override fun onDestroyView() {
        // Cancels the countdown before the view goes away, as the phone tab does.
        timer?.cancel()
        timer = null
        super.onDestroyView()
    }
}
