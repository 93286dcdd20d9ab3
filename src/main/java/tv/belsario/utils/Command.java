/*
 * Runs an asynchronous action, supplied by subclasses, with optional retries and an optional
 * timeout. execute resets the state, marks the command STARTED, arms a timeout task through
 * AsyncManager, and passes action a wrapping callback. That wrapper forwards a success, retries
 * failures while the attempt count and the optional delegate allow, and reports the last failure.
 * State changes happen under the object's lock; once the state is TIMED_OUT, CANCELLED or
 * FINISHED, later results from action are dropped.
 */
package tv.belsario.utils;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.utils.Async.AsyncManager;

public abstract class Command<T> {

    // ----------------------------------------------------------------------------------
    // Locals
    // ----------------------------------------------------------------------------------

    protected final String LOG_TAG = getClass().getSimpleName();
    /**
     * Total attempts, not extra ones: with 3, a run tries up to three times, and the default of 1
     * means a single attempt.
     */
    private int mRetries = 1;
    /**
     * Attempts left in the current run; execute resets it to mRetries and each failure decrements
     * it.
     */
    private int mInternalRetries = -1;
    private ICommandRetryDelegate mRetryDelegate = null;
    /**
     * In milliseconds; -1 means no timeout task is scheduled.
     */
    private long mTimeout = -1;

    /**
     * NONE before a run and STARTED while attempts are underway. The other three states are final
     * until the next execute resets the state to NONE.
     */
    public enum CommandState {NONE, STARTED, TIMED_OUT, FINISHED, CANCELLED}

    private CommandState mCommandState = CommandState.NONE;
    /**
     * Held weakly, so success and timeout reach the caller only while something else keeps the
     * callback alive.
     */
    private WeakReference<ICommandCallback<T>> mCallbackWeakReference;

    /**
     * Pending timeout returned by AsyncManager.scheduleTask; resetTimer cancels and clears it.
     */
    private Future mTimeoutTask = null;

    // ----------------------------------------------------------------------------------
    // Typedefs
    // ----------------------------------------------------------------------------------

    // Evaluates if a command should be retried based on a BelsarioError object.
    public interface ICommandRetryDelegate {
        boolean shouldRetry(BelsarioError error);
    }

    // ----------------------------------------------------------------------------------
    // IMPLEMENTABLES
    // ----------------------------------------------------------------------------------

    abstract protected void action(ICommandCallback<T> callback);

    // ----------------------------------------------------------------------------------
    // APIs
    // ----------------------------------------------------------------------------------

    // Specify the number of retries on failure
    public Command<T> setRetries(int retries) {
        mRetries = retries;
        mInternalRetries = mRetries;
        return this;
    }

    // Specify the number of retries on failure and an object for filtering
    // failures for which retries should occur
    public Command<T> setRetries(int retries, ICommandRetryDelegate retryDelegate) {
        mRetries = retries;
        mInternalRetries = mRetries;
        // Without a delegate, every failure is retried while attempts remain; with one, only the
        // failures it accepts are retried.
        mRetryDelegate = retryDelegate;
        return this;
    }

    // Specify the timeout for this command in milliseconds
    // Make sure to call the Callback to indicate status of
    // the command
    public Command<T> setTimeout(long timeout) {
        // Takes effect on the next execute. The timer spans all attempts of one run, because
        // retries do not restart it.
        mTimeout = timeout;
        return this;
    }

    /**
     * Called only on an external execute, so a new run gets a full attempt count and any timer
     * left from a prior run is cancelled.
     */
    private void reset() {
        // Initialized the internal count
        mInternalRetries = mRetries;

        // Reset the state
        synchronized (this) {
            mCommandState = CommandState.NONE;
            resetTimer();
        }
    }

    /**
     * Protected so subclasses can cancel their own pending tasks as well. cancel(false) does not
     * interrupt a timeout that is already running.
     */
    protected void resetTimer() {
        if (null != mTimeoutTask) {
            Logger.v(LOG_TAG, "Resetting timer");
            mTimeoutTask.cancel(false);
            mTimeoutTask = null;
        }
    }

    public void execute(ICommandCallback<T> callback) {
        execute(callback, true);
    }

    /**
     * resetInternal is false for retries, which keeps both the attempt count and the running
     * timer.
     */
    private void execute(final ICommandCallback<T> callback, boolean resetInternal) {
        if (resetInternal) {
            reset();
        }

        Logger.v(LOG_TAG, "Executing command with retries=" + mInternalRetries + " and timeout=" + mTimeout);

        synchronized (this) {
            mCallbackWeakReference = new WeakReference<ICommandCallback<T>>(callback);
            // On a retry the state is already STARTED, so no second timeout task is scheduled.
            if (CommandState.NONE == mCommandState) {
                mCommandState = CommandState.STARTED;
                if (mTimeout != -1) {
                    // Start the timeout task
                    mTimeoutTask = AsyncManager.scheduleTask(new TimeoutTask(this), mTimeout, TimeUnit.MILLISECONDS);
                }
            }
        }

        action(new ICommandCallback<T>() {
            @Override
            public void onSuccess(T data) {
                synchronized (Command.this) {
                    // A success that arrives after a timeout, a cancel or an earlier result is
                    // dropped, so the caller gets no second outcome.
                    if (CommandState.TIMED_OUT == mCommandState || CommandState.CANCELLED == mCommandState || CommandState.FINISHED == mCommandState) {
                        Logger.v(LOG_TAG, "Success ignored because command timed out, cancelled or finished");
                        return;
                    }

                    mCommandState = CommandState.FINISHED;
                    resetTimer();


                    Logger.v(LOG_TAG, "Command success!");

                    // Call the callback
                    ICommandCallback<T> callbackRef = getCallback();
                    if (null != callbackRef) {
                        // The callback runs while the lock is still held.
                        callbackRef.onSuccess(data);
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                boolean shouldRetry = false;

                synchronized (Command.this) {
                    if (CommandState.TIMED_OUT == mCommandState || CommandState.CANCELLED == mCommandState || CommandState.FINISHED == mCommandState) {
                        Logger.v(LOG_TAG, "Failure ignored because command timed out, canceled or finished");
                        resetTimer();
                        return;
                    }
                }

                // Reduce retry count
                mInternalRetries--;

                if ((0 < mInternalRetries && null == mRetryDelegate) ||
                        ((0 < mInternalRetries) && (null != mRetryDelegate) && (mRetryDelegate.shouldRetry(error)))) {
                    shouldRetry = true;
                }

                // Check if command has to be retried
                if (shouldRetry) {
                    Logger.v(LOG_TAG, "Retrying command");

                    // We are retrying. Send internal retry as false
                    execute(callback, false);
                } else {
                    // Checked again because the lock was released while deciding on a retry.
                    synchronized (Command.this) {
                        // A timeout or cancel since the check above has already ended the command.
                        if (CommandState.TIMED_OUT == mCommandState || CommandState.CANCELLED == mCommandState || CommandState.FINISHED == mCommandState) {
                            return;
                        }
                        // Command has been finished.
                        mCommandState = CommandState.FINISHED;
                        resetTimer();
                    }

                    Logger.v(LOG_TAG, "Done with retries - calling onFailure");

                    // Report the failure to the caller
                    if (null != callback) {
                        // Failures use the callback captured by this execute, not the weak
                        // reference used for success and timeout.
                        callback.onFailure(error);
                    }
                }
            }
        });
    }

    // Command Timed out, make sure command state is STARTED
    private void handleTimeout(ICommandCallback<T> callback) {
        // Only a STARTED command times out. The EXCEEDED_TIMEOUT failure is delivered while the
        // lock is held.
        synchronized (this) {
            if (CommandState.STARTED == mCommandState) {
                Logger.w(LOG_TAG, "Command timed out");
                mCommandState = CommandState.TIMED_OUT;
                resetTimer();
                if (null != callback) {
                    callback.onFailure(new BelsarioError(BelsarioError.EXCEEDED_TIMEOUT, "Command timed out"));
                }
            } else {
                Logger.v(LOG_TAG, "IGNORE: Timer expired after command finished");
            }
        }
    }

    public void cancel() {
        synchronized (this) {
            // Cancel only marks the state and stops the timer. action keeps running, but its
            // results are then ignored and no callback is invoked.
            if (CommandState.STARTED == mCommandState) {
                Logger.w(LOG_TAG, "Command cancelled");
                mCommandState = CommandState.CANCELLED;
                resetTimer();
            } else {
                Logger.v(LOG_TAG, "IGNORE Cancel called after command finished");
            }
        }
    }

    // ----------------------------------------------------------------------------------
    // Internal helpers
    // ----------------------------------------------------------------------------------

    private static class TimeoutTask implements Runnable {
        /**
         * Held weakly so a pending timeout does not keep the command alive; if the command has
         * been collected, the timeout does nothing.
         */
        private final WeakReference<Command> commandWeakReference;

        private TimeoutTask(Command command) {
            this.commandWeakReference = new WeakReference<Command>(command);
        }

        @Override
        public void run() {
            Command command = commandWeakReference.get();
            if (null != command) {
                // Locks the command before handleTimeout takes the same lock again, which Java's
                // reentrant monitors allow.
                synchronized (command) {
                    ICommandCallback callback = command.getCallback();
                    //noinspection unchecked
                    command.handleTimeout(callback);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------------------

    @Nullable
    private ICommandCallback<T> getCallback() {
        ICommandCallback<T> callback = null;

        if (null != mCallbackWeakReference) {
            callback = mCallbackWeakReference.get();
        }

        return callback;
    }


}
