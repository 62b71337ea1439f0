/*
 * Runs a boolean task and, on failure, queues twenty delayed reruns on a dedicated background
 * looper thread. When a rerun returns true, the handler callback clears every message still
 * pending. Each new runWithRetry call first cancels whatever the previous call left queued, so
 * only the latest task keeps retrying.
 */
package utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

public class AppStartRetryer {
    private static int retryCount = 10;
    private static long baseDelaySeconds = 2;
    private static long maxDelaySeconds = 10;
    private static int fastRetryCount = 10;

    private static final Handler handler;

    static {
        HandlerThread dt = new HandlerThread("start_app_thread");
        dt.start();
        handler = new Handler(dt.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                try {
                    // Each queued message carries the task in obj, copied from the template
                    // message built in runWithRetry.
                    RetryTask rt = (RetryTask) msg.obj;
                    if (rt.invoke()) {
                        // The null token removes all queued retries on this handler, so the first
                        // success stops every remaining attempt.
                        AppStartRetryer.handler.removeCallbacksAndMessages(null);
                    }
                } catch (Throwable e) {
                    // A throwing task is only logged, so the later retries still fire.
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    public interface RetryTask {
        boolean invoke();
    }

    /**
     * Runs the task now and, if it fails, schedules retries: first at short
     * intervals, then at longer ones, until one succeeds.
     */
    public static void runWithRetry(RetryTask task) {
        handler.removeCallbacksAndMessages(null);
        if (task.invoke()) {
            return;
        }
        Message m = new Message();
        m.obj = task;
        // The first ten delays are i*2 s (2, 4 … 20 s). After that the delay is 20 s plus
        // (i-10)*10 s, so i=12 fires at 40 s and the last at 120 s.
        for (int i = 1; i <= fastRetryCount + retryCount; ++i) {
            if (i <= fastRetryCount) {
                handler.sendMessageDelayed(Message.obtain(m), i * baseDelaySeconds * 1000);
            } else {
                handler.sendMessageDelayed(Message.obtain(m), fastRetryCount * baseDelaySeconds * 1000 + (i - fastRetryCount) * maxDelaySeconds * 1000);
            }
        }
    }
}
