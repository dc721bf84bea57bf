package im.getsocial.sdk.observers;

import android.os.Handler;
import android.os.Looper;

/**
 * Observer class is a parent class for all callback observers like
 * {@link CommunicationObserver}, {@link OperationObserver} etc.
 */
public abstract class Observer {

    private Handler handler;


    /**
     * The handler binds to the looper of the constructing thread, which need not be the main one;
     * with no looper, this throws IllegalThreadStateException.
     */
    public Observer(boolean runOnUiThread) {
        if (runOnUiThread) {
            if (Looper.myLooper() == null) {
                throw new IllegalThreadStateException("Thread safe observers can not be created on threads without a looper");
            }
            handler = new Handler(Looper.myLooper());
        }
    }

    /**
     * Posted runnables run asynchronously; without a handler the callback runs synchronously on
     * the caller's thread.
     */
    protected void run(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
