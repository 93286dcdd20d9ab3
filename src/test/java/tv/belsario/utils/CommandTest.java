/*
 * Exercises Command and the commands built on it through small test commands whose action answers
 * on purpose: Flaky fails a set number of times before it succeeds, and Silent keeps its callback
 * so a test can answer late or never. Every test passes an Outcomes to execute. Outcomes records
 * each result or error code in arrival order and releases a latch on the first one, so tests whose
 * work runs on another thread wait on await before asserting. The retry, timeout and cancel tests
 * then read that list to see which outcomes got through and which were dropped.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /** Records every outcome it is told, and counts down on the first. */
    private static class Outcomes<T> implements ICommandCallback<T> {
        /**
         * Errors are stored as their code from getError rather than as the error object, so a
         * whole run can be compared against List.of of plain values. The list is synchronized
         * because MetaCommand and ExponentialRetriesCommand answer from other threads.
         */
        final List<Object> results = Collections.synchronizedList(new ArrayList<>());
        /**
         * A count of one makes await return on the first outcome. Later outcomes still land in
         * results, which is how the tests show that nothing more arrived.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written only by the action in the MetaCommand test, on the thread that runs it, and read
         * on the test thread, hence volatile.
         */
        volatile String thread;

        @Override
        public void onSuccess(T data) {
            results.add(data);
            done.countDown();
        }

        @Override
        public void onFailure(BelsarioError error) {
            results.add(error.getError());
            done.countDown();
        }

        /**
         * Fails the test with "no outcome" after ten seconds instead of letting it hang.
         */
        void await() throws InterruptedException {
            assertTrue("no outcome", done.await(10, TimeUnit.SECONDS));
        }
    }

    /** Fails its first failures attempts with COMMAND_FAILED, then succeeds with "done". */
    private static class Flaky extends Command<String> {
        /**
         * Counts calls to action across every execute on this instance, not per execute, so a
         * second execute keeps adding to it.
         */
        final AtomicInteger attempts = new AtomicInteger();
        /**
         * The nanoTime of each attempt, so the exponential test can measure the gap between the
         * first and second attempts.
         */
        final List<Long> attemptTimes = Collections.synchronizedList(new ArrayList<>());
        final int failures;

        Flaky(int failures) {
            this.failures = failures;
        }

        @Override
        protected void action(ICommandCallback<String> callback) {
            attemptTimes.add(System.nanoTime());
            // With failures 2, attempts 1 and 2 fail with the messages "try 1" and "try 2", and
            // attempt 3 succeeds with "done".
            if (attempts.incrementAndGet() <= failures) {
                callback.onFailure(BelsarioError.newError(BelsarioError.COMMAND_FAILED, "try " + attempts.get()));
            } else {
                callback.onSuccess("done");
            }
        }
    }

    /** Keeps its callback and never answers by itself. */
    private static class Silent extends Command<String> {
        /**
         * Null until action runs. It is volatile because action may run on a worker thread while
         * the test polls this field.
         */
        volatile ICommandCallback<String> callback;

        @Override
        protected void action(ICommandCallback<String> callback) {
            this.callback = callback;
        }
    }

    @Test
    public void commandRetriesUntilItSucceeds() {
        Flaky command = new Flaky(2);
        Outcomes<String> outcomes = new Outcomes<>();
        // The asserts follow with no await, so this command is expected to finish all of its
        // attempts before execute returns.
        command.setRetries(3).execute(outcomes);

        // Two failures plus the success make three attempts, so setRetries(3) allows three
        // attempts in all, not three after the first.
        assertEquals(3, command.attempts.get());
        assertEquals(List.of("done"), outcomes.results);
    }

    @Test
    public void retriesRunOutOrTheDelegateStopsThem() {
        Flaky alwaysFails = new Flaky(10);
        Outcomes<String> outcomes = new Outcomes<>();
        alwaysFails.setRetries(3).execute(outcomes);
        assertEquals(3, alwaysFails.attempts.get());
        // Only the last failure is reported. The two failures before it never reach the callback.
        assertEquals(List.of(BelsarioError.COMMAND_FAILED), outcomes.results);

        // A fresh execute starts the count again.
        alwaysFails.execute(outcomes);
        // The same Outcomes and the same retry setting are reused; 6 means this second execute
        // made three fresh attempts.
        assertEquals(6, alwaysFails.attempts.get());

        Flaky refused = new Flaky(10);
        final List<String> asked = new ArrayList<>();
        Outcomes<String> refusedOutcomes = new Outcomes<>();
        // The delegate is asked after a failure whether to try again. Returning false ends the run
        // at once and reports that failure.
        refused.setRetries(3, new Command.ICommandRetryDelegate() {
            @Override
            public boolean shouldRetry(BelsarioError error) {
                asked.add(error.getMessage());
                return false;
            }
        }).execute(refusedOutcomes);
        // One attempt only, and the delegate was asked once, with the first error's message.
        assertEquals(1, refused.attempts.get());
        assertEquals(List.of("try 1"), asked);
        assertEquals(List.of(BelsarioError.COMMAND_FAILED), refusedOutcomes.results);

        Flaky approved = new Flaky(1);
        Outcomes<String> approvedOutcomes = new Outcomes<>();
        approved.setRetries(3, new Command.ICommandRetryDelegate() {
            @Override
            public boolean shouldRetry(BelsarioError error) {
                return true;
            }
        }).execute(approvedOutcomes);
        // An approving delegate lets the second attempt run, and the success is the only outcome.
        assertEquals(List.of("done"), approvedOutcomes.results);
    }

    @Test
    public void timeoutFailsOnceAndDropsTheLateResult() throws Exception {
        Silent command = new Silent();
        Outcomes<String> outcomes = new Outcomes<>();
        // Silent never answers on its own, so only the 200 ms timer can finish this run.
        command.setTimeout(200).execute(outcomes);

        outcomes.await();
        assertEquals(List.of(BelsarioError.EXCEEDED_TIMEOUT), outcomes.results);
        // Answers on the kept callback after the timeout. Both the success and the failure must be
        // ignored.
        command.callback.onSuccess("late");
        command.callback.onFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR, "late"));
        assertEquals(List.of(BelsarioError.EXCEEDED_TIMEOUT), outcomes.results);

        // A result in time wins, and the timer that follows changes nothing.
        Silent quick = new Silent();
        Outcomes<String> quickOutcomes = new Outcomes<>();
        quick.setTimeout(200).execute(quickOutcomes);
        // The answer comes before the timer fires. The 400 ms sleep outlasts the 200 ms timeout,
        // so a timeout that still got through would show up as a second entry.
        quick.callback.onSuccess("in time");
        Thread.sleep(400);
        assertEquals(List.of("in time"), quickOutcomes.results);
    }

    @Test
    public void cancelDropsTheResultThatFollows() {
        Silent command = new Silent();
        Outcomes<String> outcomes = new Outcomes<>();
        command.execute(outcomes);
        // Cancels before any answer. There is no await here because no outcome is expected.
        command.cancel();

        command.callback.onSuccess("after cancel");
        command.callback.onFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR, "after cancel"));
        assertTrue(outcomes.results.isEmpty());
    }

    @Test
    public void metaCommandRunsItsCommandOnABackgroundThread() throws Exception {
        final Outcomes<String> outcomes = new Outcomes<>();
        Command<String> inner = new Command<String>() {
            @Override
            protected void action(ICommandCallback<String> callback) {
                outcomes.thread = Thread.currentThread().getName();
                // Reports whether it ran on the main looper by comparing myLooper with
                // getMainLooper.
                callback.onSuccess("from " + (android.os.Looper.myLooper() == android.os.Looper.getMainLooper() ? "main" : "background"));
            }
        };
        MetaCommand meta = new MetaCommand(inner);
        // MetaCommand holds its command and the callback weakly until the background run; start
        // from a fresh heap so that no collection falls in that short window.
        System.gc();
        //noinspection unchecked
        meta.execute(outcomes);

        outcomes.await();
        // Using inner after the run keeps it strongly reachable for the whole test.
        assertNotNull(inner);
        assertEquals(List.of("from background"), outcomes.results);
        // The background thread's name must carry the "TV BG: " prefix; the message shows the
        // actual name if it does not.
        assertTrue(outcomes.thread, outcomes.thread.startsWith("TV BG: "));
    }

    @Test
    public void exponentialRetriesCommandRetriesAfterItsDelay() throws Exception {
        Flaky inner = new Flaky(1);
        ExponentialRetriesCommand<String> command = new ExponentialRetriesCommand<>(inner);
        Outcomes<String> outcomes = new Outcomes<>();
        // The inner command fails once and then succeeds, and setRetries(2) allows that second
        // attempt.
        command.setRetries(2).execute(outcomes);

        outcomes.await();
        assertEquals(List.of("done"), outcomes.results);
        assertEquals(2, inner.attempts.get());
        long gapMs = TimeUnit.NANOSECONDS.toMillis(inner.attemptTimes.get(1) - inner.attemptTimes.get(0));
        // The 950 ms bound expects the wait before the first retry to be about a second or longer,
        // with a little slack for timer jitter.
        assertTrue("retried after " + gapMs + " ms", gapMs >= 950);
    }

    @Test
    public void exponentialRetriesRejectNegativeSettingsAndCancelTheWrappedCommand() throws Exception {
        ExponentialRetriesCommand<String> command = new ExponentialRetriesCommand<>(new Flaky(0));
        try {
            // Each setter must reject a negative value with an IllegalArgumentException that
            // carries a message.
            command.setInitialRetryDelay(-1);
            throw new AssertionError("negative delay accepted");
        } catch (IllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }
        try {
            command.setRetryDelayMultiplier(-1);
            throw new AssertionError("negative multiplier accepted");
        } catch (IllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }

        // Cancelling stops the attempt in flight from reporting.
        Silent inner = new Silent();
        ExponentialRetriesCommand<String> wrapper = new ExponentialRetriesCommand<>(inner);
        Outcomes<String> outcomes = new Outcomes<>();
        wrapper.execute(outcomes);
        // Polls for up to five seconds until the inner action has run and kept its callback, since
        // that can happen after execute returns.
        long deadline = System.currentTimeMillis() + 5000;
        while (null == inner.callback && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        wrapper.cancel();
        // An answer from the inner command after the wrapper is cancelled must not reach outcomes.
        inner.callback.onSuccess("after cancel");
        assertTrue(outcomes.results.isEmpty());
    }
}
