package com.talradex.quickback.base

import app.event.EventBus
import org.greenrobot.eventbus.Subscribe
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** What the screen bases share: the event bus registration and the declared view model class. */
object BaseSubscribers {
    /** The first type argument the class (or its nearest generic superclass) declares. */
    @JvmStatic
    fun typeArgument(cls: Class<*>): Class<*> {
        var type: Type? = cls.genericSuperclass
        while (type !is ParameterizedType) type = (type as Class<*>).genericSuperclass
        return type.actualTypeArguments[0] as Class<*>
    }

    /** Registers a screen on the event bus when it has @Subscribe methods (the bus refuses one without). */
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
