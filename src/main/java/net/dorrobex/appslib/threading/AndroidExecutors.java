/*
 * Adapts an Android Handler to the Executor interface, so each submitted task runs on that
 * handler's thread; ui() builds one that targets the main thread.
 */
package net.dorrobex.appslib.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class AndroidExecutors {
    private AndroidExecutors() {
    }

    public static Executor forHandler(final Handler handler) {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    public static Executor ui() {
        return forHandler(new Handler(Looper.getMainLooper()));
    }
}
