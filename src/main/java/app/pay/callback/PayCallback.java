/*
 * Only onSuccess and onCancel must be implemented. The failure chain ends in an empty onError, so
 * a callback that overrides none of the three ignores failures.
 */
package app.pay.callback;

/**
 * The answer of a payment started with app.pay.PayManager.pay, on the main thread. A failure is
 * given to onFail, which by default passes it on to onFailure and that to onError: a callback
 * overrides the one of the three it uses.
 */
public interface PayCallback {

    void onSuccess(PayResult result);

    void onCancel(PayResult result);

    default void onFail(PayResult result) {
        onFailure(result);
    }

    default void onFailure(PayResult result) {
        onError(result);
    }

    default void onError(PayResult result) {
    }
}
