/*
 * Wraps greenrobot's default EventBus and declares the event classes the app posts through it.
 */
package app.event

import com.talradex.quickback.model.PackageX

/** The app's one event bus: greenrobot's default bus under the names the screens use. */
object EventBus {
    /**
     * getDefault returns the same process-wide bus on every read.
     */
    private val bus get() = org.greenrobot.eventbus.EventBus.getDefault()

    fun post(event: Any) = bus.post(event)

    fun register(subscriber: Any) {
        // greenrobot throws when a subscriber is registered twice, so repeated calls are skipped
        // here instead.
        if (!bus.isRegistered(subscriber)) bus.register(subscriber)
    }

    fun unregister(subscriber: Any) = bus.unregister(subscriber)
}

/** "updateuserinfoevent": reload the user; "orderlistupdataevent": the orders in [data]. */
class UserInfoEvent(val type: String, val data: Any? = null)

/** The packages cut down to the apps picked on the add-app screens. */
class PackListEvent(val packList: List<PackageX>?)
/**
 * The packages travel as a nullable list, and receivers get whatever list the poster passed.
 */
class PackageListEvent(val packages: List<PackageX>?)
class SelectedPackagesEvent(val allApps: List<PackageX>?)

/**
 * The default is true, so a bare VpnStateEvent() reports that the tunnel is running.
 */
class VpnStateEvent(val isRunning: Boolean = true)
class ToggleVpnEvent
class RequestStopVpnEvent
/**
 * The rule type is Any?, so receivers must cast it themselves.
 */
class VpnAppRuleChangedEvent(val appRule: Any? = null)
