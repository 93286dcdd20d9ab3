package tv.belsario.utils;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.utils.Async.AsyncManager;

/*
 * This commands allows you to pass any Command that you want to retry with
 * exponential retries.
 */
public class ExponentialRetriesCommand<T> extends Command<T> {

    // ------------------------------------------------------------------------
    // Private locals
    // ------------------------------------------------------------------------

    private final Command<T> mRealCommand;

    /**
     * Added to every retry delay but not to the first attempt.
     */
    private long mInitialRetryDelayInSeconds = 0;
    private int mRetryDelayMultiplier = 2;
    /**
     * Grows by the multiplier on each retry: 1, 2, 4 with multiplier 2.
     */
    private long mCurrentRetryDelayInSeconds = 0;
    // Number of times the task has been retried
    private final AtomicInteger mInternalRetryCount = new AtomicInteger(-1);

    // Task for retrying for the actual command
    private Future mRetryDelayTask;


    /**
     * This commands allows you to pass any Command that you want to retry with
     * exponential retries. Default initial retry delay = 0 seconds and default
     * retry delay multiplier = 2
     *
     * @param command
     */
    public ExponentialRetriesCommand(@NonNull Command<T> command) {
        mRealCommand = command;
    }

    /**
     * Set initial retry delay in seconds. A non zero initial retry delay would
     * start retrying only after that many seconds. Default initial retry delay = 0 seconds
     *
     * @param initialRetryDelayInSeconds
     * @throws IllegalArgumentException if delay is negative
     */
    public void setInitialRetryDelay(long initialRetryDelayInSeconds) throws IllegalArgumentException {
        if (initialRetryDelayInSeconds < 0) {
            throw new IllegalArgumentException("The initial retry delay is negative");
        }
        mInitialRetryDelayInSeconds = initialRetryDelayInSeconds;
    }

    /**
     * Set the multiplier by which the current retry delay is increased.
     * A retry multiplier of "x" means the current retry delay would increase by
     * "x" times everytime a retry takes place. E.g., a retry multiplier of 2
     * means that the retries would wait 1,2,4,8,16 seconds on top of the
     * initial retry delay.
     * A retry multiplier of 0 would make all retries wait only the initial retry delay.
     *
     * @param retryDelayMultiplier
     * @throws IllegalArgumentException if the multiplier is negative
     */
    public void setRetryDelayMultiplier(int retryDelayMultiplier) throws IllegalArgumentException {
        if (retryDelayMultiplier < 0) {
            throw new IllegalArgumentException("The retry delay multiplier is negative");
        }
        mRetryDelayMultiplier = retryDelayMultiplier;
    }

    @Override
    protected void action(final ICommandCallback<T> callback) {

        // 0 on the first run, so the first attempt is scheduled with no delay.
        mInternalRetryCount.getAndIncrement();

        // The first retry starts at 1 second; a zero multiplier keeps the value 0, so later
        // retries wait only the initial delay. Example with initial 3 and multiplier 2: 0, 4, 5, 7
        // seconds.
        if (1 == mInternalRetryCount.get() && 0 != mRetryDelayMultiplier) {
            mCurrentRetryDelayInSeconds = 1;
        } else {
            // The counter is never reset, so executing this object again continues the growth.
            mCurrentRetryDelayInSeconds *= mRetryDelayMultiplier;
        }

        final long retryDelay = (mInternalRetryCount.get() == 0) ? 0 : (mInitialRetryDelayInSeconds + mCurrentRetryDelayInSeconds);

        Runnable retryDelayRunnable = new Runnable() {
            WeakReference<Command<T>> commandWeakRef = new WeakReference<Command<T>>(mRealCommand);
            long delay = retryDelay;

            @Override
            public void run() {
                Command<T> command = commandWeakRef.get();
                if (null != command) {
                    Logger.v(LOG_TAG, "Trying command= " + command.getClass().getSimpleName() + " after waiting for " + delay + " seconds");
                    // The wrapped command's own retry and timeout rules apply to each delayed
                    // attempt.
                    command.execute(callback);
                } else {
                    Logger.w(LOG_TAG, "Unable to execute the task as real command is not valid");
                    if (null != callback) {
                        callback.onFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR, "Real command is not valid"));
                    }
                }
            }
        };
        Logger.w(LOG_TAG, "Scheduling future task for the command" + mRealCommand.getClass().getSimpleName() + " to run after " + retryDelay + " seconds");
        mRetryDelayTask = AsyncManager.scheduleTask(retryDelayRunnable, retryDelay, TimeUnit.SECONDS);
    }

    @Override
    public void cancel() {
        Logger.v(LOG_TAG, "Canceling the real command task");
        // Cancels the wrapped command first so an attempt in flight cannot report after this one
        // is cancelled.
        mRealCommand.cancel();
        super.cancel();
    }

    @Override
    protected void resetTimer() {
        // Cancel the retryDelayTask
        resetRetryDelayTask();
        super.resetTimer();
    }

    private void resetRetryDelayTask() {
        if (null != mRetryDelayTask) {
            Logger.v(LOG_TAG, "Resetting the current retry delay task");
            mRetryDelayTask.cancel(false);
            mRetryDelayTask = null;
        }
    }

}
