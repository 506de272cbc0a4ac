package com.talradex.quickback.base

import app.event.EventBus
import org.greenrobot.eventbus.Subscribe

/** Registers a screen on the event bus when it has @Subscribe methods (the bus refuses one without). */
object BaseSubscribers {
    @JvmStatic
    fun register(subscriber: Any) {
        var cls: Class<*>? = subscriber.javaClass
        while (cls != null && !cls.name.startsWith("android")) {
            if (cls.declaredMethods.any { it.isAnnotationPresent(Subscribe::class.java) }) {
                EventBus.register(subscriber)
                return
            }
            cls = cls.superclass
        }
    }
}
