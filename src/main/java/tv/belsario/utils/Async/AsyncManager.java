package tv.belsario.utils.Async;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.utils.Logger;

/**
 * Used to run tasks asynchronously like making call on main UI thread or run network tasks in
 * background threads.
 */
public class AsyncManager {

    private static final String LOG_TAG = "AsyncManager";

    /**
     * A handler to run runnables on the UI thread.  Note: this is defined statically to force the
     * UI Thread handler to be initialized only once.
     */
    private static Handler mUIThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * A monotonically incremented counted to help debugging of background threads that aren't named.
     * Note: threads for the BACKGROUND_EXECUTOR will be named TV BG: xxx.  We can help with
     * debugging by uniquely naming them
     */
    private static final AtomicInteger mBackgroundThreadCounter = new AtomicInteger(0);

    /**
     * A monotonically incremented counted to help debugging of scheduled executor threads that aren't named.
     * Note: threads for the SCHEDULED_EXECUTOR will be named Thread-Scheduled: xxx.  We can help with
     * debugging by uniquely naming them
     */
    private static final AtomicInteger mScheduledExecutorThreadCounter = new AtomicInteger(0);

    /**
     * An executor used to run work in a background thread.  We use a cached thread pool so older
     * threads can be reused if available
     */
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool(
        new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread t = new Thread(r);
                String threadName = String.format(
                        Locale.US,
                        "TV BG: %03d",
                        mBackgroundThreadCounter.getAndIncrement()
                );
                t.setName(threadName);
                return t;
            }
        }
    );

    /**
     * A single threaded scheduled executor service for use in scheduling tasks
     * to be run in the future
     */
    private static final ScheduledThreadPoolExecutor SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(
        // there is only a single thread
        1,
        new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread t = new Thread(r);
                String threadName = String.format(
                        Locale.US,
                        "Thread-Scheduled: %03d",
                        mScheduledExecutorThreadCounter.getAndIncrement()
                );
                t.setName(threadName);
                return t;
            }
        }
    );

    /**
     * Static code to initialize static fields.
     */
    static {
        // For the purposes of memory reduction we'll remove a task from the queue if it is canceled (5.0+ ONLY!)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Canceled tasks are dropped from the queue at once rather than held until their delay
            // expires.
            SCHEDULED_EXECUTOR.setRemoveOnCancelPolicy(true);
        }
    }

    /**
     * Checks if currently running on UI thread.
     *
     * @return boolean True if the current thread is the UI thread.
     */
    public static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs runnable on UI thread.
     *
     * @param runnable Runnable to be run on UI thread.
     */
    public static void runOnUI(Runnable runnable) {
        mUIThreadHandler.post(runnable);
    }

    /**
     * Runs runnable on UI thread after given delay.
     *
     * @param runnable Runnable to be run on UI thread.
     * @param delay Duration in millis to delay runnable run. If delay is 0, runnable will be run
     *              immediately.
     */
    public static void runOnUIDelayed(Runnable runnable, long delay) {
        mUIThreadHandler.postDelayed(runnable, delay);
    }

    /**
     * Cancels pending Runnable.
     * <p>
     * Safe to call even if runnable has already been executed.
     * </p>
     *
     * @param runnable Runnable to be cancelled.
     */
    public static void cancelUIRunnable(Runnable runnable) {
        mUIThreadHandler.removeCallbacks(runnable);
    }

    /**
     * Runs runnable in background thread.
     *
     * @param runnable Runnable to be run in background thread.
     */
    public static Future<?> runInBackground(final Runnable runnable) {
        return BACKGROUND_EXECUTOR.submit(
                new Runnable() {

                    @Override
                    public void run() {
                        logPerformance("AsyncManager-RunInBackground");
                        runnable.run();
                    }

                });
    }

    /**
     * Schedules a Runnable to be executed at a later point in time.
     * <p>
     * Executes the task in the SCHEDULED_EXECUTOR.
     * </p>
     *
     * @param runnable Runnable task to be executed at a later point in time (to be executed in a single background thread).
     * @param delay Number of time units from now until command is executed.  Zero and negative delays
     *              are treated as requests for immediate execution.
     * @param unit Time unit of the delay parameter.
     *
     * @return Future result from the runnable as configured; note that most scheduled tasks are cancellable.
     */
    public static Future<?> scheduleTask(final Runnable runnable, final long delay, final TimeUnit unit) {
        return SCHEDULED_EXECUTOR.schedule(
                new Runnable() {

                    @Override
                    public void run() {
                        logPerformance("AsyncManager-ScheduleTask");
                        runnable.run();
                    }

                }, delay, unit);
    }

    /**
     * Submits a periodic action that becomes enabled first after the given initial delay, and subsequently with the given period.
     * <p>
     * Executes the command in the SCHEDULED_EXECUTOR.
     * </p>
     *
     * @param runnable Runnable task to be executed at a later point in time (to be executed in a single background thread).
     * @param initialDelay Number of time units from now until the command is first executed.
     * @param period Number of time units between executions of the command.
     * @param unit Time unit of the initialDelay and period parameters.
     *
     * @return Future result from the runnable as configured; note that most scheduled tasks are cancellable.
     */
    public static Future<?> scheduleTaskAtFixedRate(final Runnable runnable, final long initialDelay, final long period, final TimeUnit unit) {
        return SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                new Runnable() {

                    @Override
                    public void run() {
                        logPerformance("AsyncManager-ScheduleTaskAtFixedRate");
                        runnable.run();
                    }

                },
                initialDelay,
                period,
                unit
        );
    }

    /**
     * Logs information on the current executor threads.
     * <p>
     * The goal is to better see when new threads are being created.
     * </p>
     *
     * @param tag Tag for the log statement.
     */
    private static void logPerformance(String tag) {
        try {
            Logger.v(
                    tag,
                    String.format(
                            Locale.US,
                            "Executing runnable on Thread: %s, C = %03d",
                            Thread.currentThread().getName(),
                            ((ThreadPoolExecutor) BACKGROUND_EXECUTOR).getActiveCount()
                    )
            );
        } catch (Exception ex) {
            // do nothing
        }
    }
}
