/*
 * Runs a function immediately or after delays on a shared background thread, and never cancels
 * earlier posts.
 */
package utils;

import android.os.Handler;
import android.os.HandlerThread;

import selviria.device.Function;

public class DeviceScheduler {
    private static final Handler handler;

    static {
        HandlerThread dt = new HandlerThread("device_thread");
        dt.start();
        handler = new Handler(dt.getLooper());
    }

    public static void invokeAfter(Function function, long... times) {
        for (long time : times) {
            // Each time schedules one run: invokeAfter(f, 0, 500) runs f now on the caller's
            // thread and again 500 ms later on the background thread.
            if (time <= 0) {
                function.invoke();
            } else {
                handler.postDelayed(function::invoke, time);
            }
        }
    }

    public static void postDelayed(Function function, long delayMs) {
        handler.postDelayed(function::invoke, delayMs);
    }
}
