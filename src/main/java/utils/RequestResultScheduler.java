/*
 * Schedules a function at several delays on one background thread, dropping whatever a previous
 * call still had pending.
 */
package utils;

import android.os.Handler;
import android.os.HandlerThread;

import selviria.device.Function;

public class RequestResultScheduler {
    private static final Handler handler;

    static {
        HandlerThread dt = new HandlerThread("req_result_thread");
        dt.start();
        handler = new Handler(dt.getLooper());
    }

    public static void replaceAndInvoke(Function function, long... times) {
        handler.removeCallbacksAndMessages(null);
        for (long time : times) {
            // Zero or negative times run synchronously on the caller's thread, so a later call
            // cannot cancel them.
            if (time <= 0) {
                function.invoke();
            } else {
                handler.postDelayed(function::invoke, time);
            }
        }
    }
}
