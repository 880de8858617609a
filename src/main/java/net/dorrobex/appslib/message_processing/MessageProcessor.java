package net.dorrobex.appslib.message_processing;

import java.util.concurrent.Callable;

import bolts.Task;

/** Turns a message M into a result R. */
public abstract class MessageProcessor<M, R> {

    public abstract R processMessage(M message);

    /** Processes the message on a background thread. */
    public Task<R> processMessageAsync(final M message) {
        return Task.callInBackground(new Callable<R>() {
            @Override
            public R call() {
                return processMessage(message);
            }
        });
    }
}
