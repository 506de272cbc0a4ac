/*
 * Drives phone sign-up: a get-code tap checks the number, starts the countdown on the code button
 * and asks the view model for an SMS code, and a register tap checks the fields and asks it to
 * register. observeRegistration is the one place the view model's four results are watched. The
 * fragment calls it once with no login step. On each register tap it calls it again with a login
 * step that holds that tap's country code, number and password, so a new account logs in with
 * exactly what was registered. The country code label is filled from the chooser screen's result.
 */
package app.lib.core.ui.industry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.base.BaseVmFragment
import app.industry.RegisterViewModel
import app.util.VerifyCodeCountDownTimer
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.ui.countrycode.ChooseCountryCodeActivity

/**
 * The register screen's first tab: sign-up with a phone number and its SMS code (type 1). A new
 * account is logged in at once and the register screen closes.
 */
class PrimaryRegisterFragment : BaseVmFragment<RegisterViewModel>() {

    /**
     * Request code passed to ChooseCountryCodeActivity.bind and matched again in onActivityResult,
     * so only the chooser's answer updates the label.
     */
    private val countryCodeRequest = 6
    /**
     * Shared by the get-code handler and every observer set up here; onDestroyView cancels it and
     * drops it along with the view it was built on.
     */
    private var timer: CountDownTimer? = null

    override val layoutId: Int get() = R.layout.fragment_primary_register

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val countryCode = view.findViewById<TextView>(R.id.tv_country_code)
        ChooseCountryCodeActivity.bind(this, countryCode, countryCodeRequest)
        val phone = view.findViewById<EditText>(R.id.et_phone)
        // 59_000 ms in steps of 1_000 ms: the CountDownTimer ticks about once a second for 59
        // seconds.
        timer = VerifyCodeCountDownTimer(view.findViewById(R.id.tv_get_code), 59_000, 1_000)
        view.findViewById<View>(R.id.tv_get_code).setOnClickListener {
            val number = phone.text.toString().trim()
            if (number.isEmpty()) {
                showToast(getString(R.string.login_phone_hint))
                return@setOnClickListener
            }
            // The countdown starts before any answer arrives; a refused code or any error result
            // later cancels it and runs its onFinish in observeRegistration.
            timer?.start()
            viewModel.requestVerifyCode(number, "1", countryCode.text.toString(), "", "")
        }
        view.findViewById<View>(R.id.btn_register).setOnClickListener {
            val number = phone.text.toString().trim()
            val code = view.findViewById<EditText>(R.id.et_code).text.toString().trim()
            val password = view.findViewById<EditText>(R.id.et_password).text.toString()
            val invite = view.findViewById<EditText>(R.id.et_invite_code).text.toString().trim()
            // The invite code is the only optional field; the password is not trimmed, so its
            // spaces count, and a password of only spaces passes this check.
            if (number.isEmpty() || code.isEmpty() || password.isEmpty()) {
                showToast(getString(R.string.register_input_hint))
                return@setOnClickListener
            }
            // Read once here so the login step uses this tap's country code even if the label
            // changes before the registration answer arrives.
            val cc = countryCode.text.toString()
            // Re-observing replaces the observers from the last call and clears the four results
            // first, so an answer left from an earlier tap is not replayed into this new login
            // step.
            observeRegistration(timer, R.string.sms_code_send) {
                viewModel.requestLogin(type = 1, countryCode = cc, mobile = number, password = password)
            }
            // An empty invite code is sent as null, not as an empty string.
            viewModel.register(1, countryCode = cc, mobile = number, password = password, mobileCode = code, inviteCode = invite.ifEmpty { null })
        }
        // Watches code answers and errors from the start; no login step exists until a register
        // tap.
        observeRegistration(timer, R.string.sms_code_send, null)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == countryCodeRequest && resultCode == Activity.RESULT_OK && data != null) {
            // The chooser gives the code as an int extra; if the extra is missing, 86 is used and
            // the label reads "+86". With no view, nothing changes.
            view?.findViewById<TextView>(R.id.tv_country_code)?.text = "+${data.getIntExtra("country_code", 86)}"
        }
    }

    override fun onDestroyView() {
        // The countdown is cancelled before super, while the view it was built on still exists.
        timer?.cancel()
        timer = null
        super.onDestroyView()
    }
}

/**
 * The register tabs' answers: a sent code is toasted (a refused one resets the countdown), a new
 * account runs [login] (set per register tap), and a successful login closes the register screen.
 */
internal fun BaseVmFragment<RegisterViewModel>.observeRegistration(timer: CountDownTimer?, sentText: Int, login: (() -> Unit)?) {
    val vm = viewModel
    // Removing the observers tied to this view's lifecycle owner stops the earlier lambdas, and
    // the login step they captured, from receiving anything more.
    vm.verifyCodeResult.removeObservers(viewLifecycleOwner)
    vm.errorResult.removeObservers(viewLifecycleOwner)
    vm.infoResult.removeObservers(viewLifecycleOwner)
    vm.loginResult.removeObservers(viewLifecycleOwner)
    // LiveData hands a new observer its current value at once, so without this clearing a success
    // left from an earlier register would run the new login step immediately; every observer below
    // skips null for this reason.
    vm.verifyCodeResult.value = null
    vm.errorResult.value = null
    vm.infoResult.value = null
    vm.loginResult.value = null
    vm.verifyCodeResult.observe(viewLifecycleOwner) {
        if (it == null) return@observe
        if (it.code == 0) {
            showToast(getString(sentText))
        } else {
            // A cancelled CountDownTimer never calls onFinish itself, so it is called here by hand
            // to run the timer's end behaviour now.
            timer?.cancel()
            timer?.onFinish()
            showToast(getString(R.string.send_failure) + ":" + it.message)
        }
    }
    // Any error, from whichever request, resets the countdown; nothing is shown here.
    vm.errorResult.observe(viewLifecycleOwner) {
        if (it == null) return@observe
        timer?.cancel()
        timer?.onFinish()
    }
    vm.infoResult.observe(viewLifecycleOwner) {
        if (it == null) return@observe
        if (it.code == 0) {
            showToast(getString(R.string.register_success))
            // With login null, as in the call made from onViewCreated, a successful registration
            // only shows the toast.
            login?.invoke()
        } else {
            showToast(it.message)
        }
    }
    vm.loginResult.observe(viewLifecycleOwner) {
        if (it == null) return@observe
        // A code of 0 finishes the whole register activity, not just this tab.
        if (it.code == 0) activity?.finish() else showToast(it.message)
    }
}
