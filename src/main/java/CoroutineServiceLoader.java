/*
 * Builds one-element iterators of coroutine exception handlers and main dispatcher factories,
 * making new instances on every call and rethrowing any construction failure.
 */
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

/**
 * Supplies fixed single-element iterators instead of a ServiceLoader lookup. Construction failures
 * surface as ServiceConfigurationError, the error ServiceLoader itself throws.
 */
public final class CoroutineServiceLoader {
    public static Iterator exceptionHandlers() {
        try {
           // The iterator yields one AndroidExceptionPreHandler, then reports no more elements.
           return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable e) {
           // The original throwable is kept as the cause, so its stack trace survives.
           throw new ServiceConfigurationError(e.getMessage(), e);
        }
     }

     public static Iterator dispatcherFactories() {
        try {
           // Callers never share a factory across calls.
           return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable e) {
           throw new ServiceConfigurationError(e.getMessage(), e);
        }
     }
    }
