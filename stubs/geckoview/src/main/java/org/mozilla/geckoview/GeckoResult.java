// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Only the members the app calls are present. Every result of the stand-in is complete when made.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

public class GeckoResult<T> {

    /** Receives the value of a result. */
    public interface Consumer<T> {
        void accept(T t);
    }

    final T value;

    private GeckoResult(T value) {
        this.value = value;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value);
    }

    /** A result holding {@link AllowOrDeny#DENY}; generic because the app calls it as deny<AllowOrDeny>(). */
    @SuppressWarnings("unchecked")
    public static <U extends AllowOrDeny> GeckoResult<U> deny() {
        return new GeckoResult<>((U) AllowOrDeny.DENY);
    }

    /** Calls onValue with the value on the main thread (at once when already on it). */
    public void accept(Consumer<T> onValue) {
        accept(onValue, null);
    }

    /** As accept(onValue); no result of the stand-in fails, so onError is never called. */
    public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        if (onValue == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) onValue.accept(value);
        else post(() -> onValue.accept(value));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
