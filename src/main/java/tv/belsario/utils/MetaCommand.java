/*
 * Runs a wrapped command on a background thread through AsyncManager, while routing its outcome
 * through this command's own state, timeout and retries. action hands a runnable the wrapped
 * command together with the callback it receives. cancel stops this command and then the wrapped
 * one.
 */
package tv.belsario.utils;

import java.lang.ref.WeakReference;

import tv.belsario.utils.Async.AsyncManager;

/**
 * Wraps a command so that it is executed on background
 * thread.
 */
public class MetaCommand extends Command {

    /**
     * Weak, so if the wrapped command has been collected, the runnable does nothing.
     */
    private final WeakReference<Command> commandWeakReference;

    public MetaCommand(Command command) {
        this.commandWeakReference = new WeakReference<>(command);
    }

    @Override
    protected void action(ICommandCallback callback) {
        // Push in to background thread
        AsyncManager.runInBackground(new CommandRunnable(commandWeakReference.get(), callback));
    }

    private static class CommandRunnable implements Runnable {
        private final WeakReference<Command> commandWeakReference;
        private final WeakReference<ICommandCallback> callbackWeakReference;

        @SuppressWarnings("WeakerAccess")
        CommandRunnable(Command command, ICommandCallback callback) {
            this.commandWeakReference = new WeakReference<Command>(command);
            this.callbackWeakReference = new WeakReference<ICommandCallback>(callback);
        }

        @Override
        public void run() {
            Command command = commandWeakReference.get();
            ICommandCallback callback = callbackWeakReference.get();
            // execute resets the wrapped command, so its own retries and timeout also apply on
            // each run of this wrapper.
            if (null != command) {
                command.execute(callback);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        Command command = commandWeakReference.get();
        if (null != command) {
            command.cancel();
        }
    }
}
