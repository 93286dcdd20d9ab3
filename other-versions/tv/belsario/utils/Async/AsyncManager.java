/*
 * Static helpers that send Runnables either to the Android main thread, through a Handler on the
 * main Looper created on first use, or to one shared cached thread pool. Background tasks are
 * wrapped so each logs its thread name and the pool's active thread count before it runs.
 */
package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import tv.belsario.utils.Logger;

public class AsyncManager {

    private static final String LOG_TAG = "AsyncManager";

    /**
     * The cached pool reuses idle threads and creates new ones on demand, so each new thread takes
     * the next counter value, e.g. the eighth becomes "TV BG: 007".
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread th = new Thread(r);
            String threadName = String.format(Locale.US, "TV BG: %03d", mThreadCount++);
            th.setName(threadName);
            return th;
        }});

    private static int mThreadCount = 0;

    private static Handler mUIThreadHandler;

    // What thread are we in - UI or background?
    public static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Run on UI
    public static void runOnUI(Runnable runnable ) {
        if (mUIThreadHandler == null)
            mUIThreadHandler = new Handler(Looper.getMainLooper());

        mUIThreadHandler.post(runnable);
    }

    // run delayed
    public static void runOnUIDelayed(Runnable runnable, Long delay) {
        if (mUIThreadHandler == null)
            mUIThreadHandler = new Handler(Looper.getMainLooper());

        // The delay is in milliseconds, and a null delay throws NullPointerException when it is
        // unboxed.
        mUIThreadHandler.postDelayed(runnable, delay );
    }

    // Run on background thread
    public static Future<?> runInBackground(final Runnable runnable)
    {
        // An exception thrown by the task is captured in the returned Future instead of reaching
        // the caller.
        return executor.submit(new Runnable() {
            public void run() {
                logPerformance();
                runnable.run();
            }

            private void logPerformance() {
                try {
                    // The cast holds because newCachedThreadPool returns a ThreadPoolExecutor, and
                    // any logging failure is swallowed so the task still runs.
                    Logger.v(LOG_TAG, String.format(Locale.US, "Executing runnable on Thread: %s, C = %03d",
                                                         Thread.currentThread().getName(), ((ThreadPoolExecutor)executor).getActiveCount()));
                } catch (Exception e) {
                    // Unable to log the thread pool stats at some point.
                }
            }
        });
    }
}
