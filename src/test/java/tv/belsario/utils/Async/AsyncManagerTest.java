/*
 * Checks AsyncManager's thread helpers: background work, posts to the UI thread, delayed and
 * cancelled UI posts, and scheduled tasks. Work posted to the main looper runs only when the test
 * idles the Robolectric shadow looper, so asserts placed before and after an idle tell posted work
 * apart from work that has run. The delayed posts use the looper's paused clock, while scheduled
 * tasks run on real executor threads and are measured with real time and latches.
 */
package tv.belsario.utils.Async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncManagerTest {

    @Test
    public void runsWorkInTheBackgroundAndOnTheMainThread() throws Exception {
        // Atomic references carry values from the background thread to the test thread.
        final AtomicReference<String> backgroundThread = new AtomicReference<>();
        final AtomicReference<Boolean> backgroundIsMain = new AtomicReference<>();
        final List<Boolean> uiRunsOnMain = new ArrayList<>();

        Future<?> work = AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                backgroundThread.set(Thread.currentThread().getName());
                backgroundIsMain.set(AsyncManager.isMain());
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        uiRunsOnMain.add(AsyncManager.isMain());
                    }
                });
            }
        });
        // Waits only for the background part; the UI runnable it posted has not run yet.
        work.get(5, TimeUnit.SECONDS);

        // Background threads are named with the "TV BG: " prefix.
        assertTrue(backgroundThread.get(), backgroundThread.get().startsWith("TV BG: "));
        assertFalse(backgroundIsMain.get());
        // Still empty, because the paused main looper has not yet run the posted runnable.
        assertTrue(uiRunsOnMain.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), uiRunsOnMain);
        // Under Robolectric, the test itself runs on the main thread.
        assertTrue(AsyncManager.isMain());
    }

    @Test
    public void delayedUiWorkWaitsForItsDelayAndCanBeCancelled() {
        final List<String> ran = new ArrayList<>();
        Runnable kept = new Runnable() {
            @Override
            public void run() {
                ran.add("kept");
            }
        };
        Runnable cancelled = new Runnable() {
            @Override
            public void run() {
                ran.add("cancelled");
            }
        };

        AsyncManager.runOnUIDelayed(kept, 500);
        AsyncManager.runOnUIDelayed(cancelled, 500);
        // Only the cancelled runnable's pending post is removed; the kept one still runs.
        AsyncManager.cancelUIRunnable(cancelled);

        // At 499 ms of a 500 ms delay nothing has run; one more millisecond reaches the delay
        // exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("kept"), ran);
    }

    @Test
    public void scheduledTasksRunAfterTheirDelayAndAtAFixedRateUntilCancelled() throws Exception {
        final CountDownLatch once = new CountDownLatch(1);
        final AtomicReference<String> scheduledThread = new AtomicReference<>();
        // Real time, because scheduled tasks run on executor threads rather than on the looper's
        // clock.
        long start = System.nanoTime();
        AsyncManager.scheduleTask(new Runnable() {
            @Override
            public void run() {
                scheduledThread.set(Thread.currentThread().getName());
                once.countDown();
            }
        }, 200, TimeUnit.MILLISECONDS);

        assertTrue(once.await(5, TimeUnit.SECONDS));
        // At least the full 200 ms passed before the task ran.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
        // Scheduled tasks run on threads named with the "Thread-Scheduled: " prefix.
        assertTrue(scheduledThread.get(), scheduledThread.get().startsWith("Thread-Scheduled: "));

        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch thrice = new CountDownLatch(3);
        Future<?> repeating = AsyncManager.scheduleTaskAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
                thrice.countDown();
            }
        }, 0, 50, TimeUnit.MILLISECONDS);

        assertTrue(thrice.await(5, TimeUnit.SECONDS));
        // false leaves a run that is already in progress to finish rather than interrupting it.
        repeating.cancel(false);
        int afterCancel = runs.get();
        Thread.sleep(200);
        assertTrue(repeating.isCancelled());
        // Allows one run that was in progress at the cancel, e.g. 3 runs at the cancel allow at
        // most 4.
        assertTrue(runs.get() <= afterCancel + 1);
    }
}
