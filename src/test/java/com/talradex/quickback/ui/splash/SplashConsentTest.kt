/*
 * Walks SplashActivity's first-start consent flow under Robolectric. A BackendServer runs on a
 * free port, and the app's preference store is wiped before each test so every run is a first
 * start. The system never launches screens here: the test takes each started intent from the
 * shadow application's queue and builds the next screen from it by hand.
 */
package com.talradex.quickback.ui.splash

import testsupport.offMain
import android.os.Looper
import android.view.View
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import app.config.AppConfig
import app.net.RetrofitClient
import backend.BackendServer
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.ui.guide.GuideActivity
import com.talradex.quickback.ui.main.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The consent job: privacy dialog on a fresh start, then the guide and the main screen, or leaving. */
@RunWith(RobolectricTestRunner::class)
class SplashConsentTest {
    private lateinit var server: BackendServer
    private val store get() = AppConfig.dataStore(MyApplication.appContext)

    @Before
    fun setUp() {
        server = BackendServer.start(0)
        // Set before any screen is built, so the app's requests reach this test's server; tearDown
        // clears it again.
        System.setProperty(RetrofitClient.BACKEND_PROPERTY, server.baseUrl())
        // Runs through offMain, so the main looper keeps turning while the store's edit completes.
        offMain { store.edit { it.clear() } }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(RetrofitClient.BACKEND_PROPERTY)
    }

    /** Runs the main looper (and its clock) until the condition holds; the app's I/O runs on other threads. */
    private fun waitFor(condition: () -> Boolean) {
        // At most 200 rounds. That gives 20 s of looper clock, so work posted with a delay runs
        // too, and about 4 s of real sleep for the background threads.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    private fun dialogButton(id: Int): View? = ShadowDialog.getLatestDialog()?.findViewById(id)

    @Test
    fun agreeingStoresTheFlagAndLeadsToTheGuideThenTheMainScreen() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor { dialogButton(R.id.btn_agree) != null }
        dialogButton(R.id.btn_agree)!!.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: android.content.Intent? = null
        // nextStartedActivity removes the intent from the queue, so the condition keeps it in next
        // rather than asking twice.
        waitFor { next = app.nextStartedActivity; next != null }
        assertEquals(GuideActivity::class.java.name, next!!.component?.className)
        // A missing key reads as null and fails this check, so the flag must have been written as
        // true.
        assertTrue(runBlocking { store.data.first()[booleanPreferencesKey("data_store_is_first_open")] } == true)

        val guide = Robolectric.buildActivity(GuideActivity::class.java, next).setup().get()
        guide.findViewById<View>(R.id.btn_guide_start).performClick()
        waitFor { next = app.nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component?.className)
    }

    @Test
    fun decliningTheConfirmDialogLeavesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { dialogButton(R.id.btn_disagree) != null }
        dialogButton(R.id.btn_disagree)!!.performClick()
        waitFor { dialogButton(R.id.nonconsent) != null }
        dialogButton(R.id.nonconsent)!!.performClick()
        waitFor { splash.isFinishing }
    }
}
