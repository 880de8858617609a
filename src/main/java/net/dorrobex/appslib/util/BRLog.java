/*
 * Wraps android.util.Log under one fixed tag: each level method builds the text with text() and
 * passes any trailing Throwable, found by thrown(), as the separate throwable argument.
 */
package net.dorrobex.appslib.util;

import android.util.Log;

/** android.util.Log under one tag: the message is followed by its arguments, and a trailing Throwable is logged as such. */
public class BRLog {
    private final String tag;

    public BRLog(String tag) {
        this.tag = tag;
    }

    public void v(String msg, Object... args) {
        Log.v(tag, text(msg, args), thrown(args));
    }

    public void d(String msg, Object... args) {
        Log.d(tag, text(msg, args), thrown(args));
    }

    public void i(String msg, Object... args) {
        Log.i(tag, text(msg, args), thrown(args));
    }

    public void w(String msg, Object... args) {
        Log.w(tag, text(msg, args), thrown(args));
    }

    public void e(String msg, Object... args) {
        Log.e(tag, text(msg, args), thrown(args));
    }

    public void f(String msg, Object... args) {
        Log.wtf(tag, text(msg, args), thrown(args));
    }

    private static Throwable thrown(Object[] args) {
        // An empty argument array yields null, so a call with only a message logs no throwable.
        Object last = args.length == 0 ? null : args[args.length - 1];
        return last instanceof Throwable ? (Throwable) last : null;
    }

    private static String text(String msg, Object[] args) {
        StringBuilder sb = new StringBuilder(msg);
        // The trailing Throwable is left out of the text because it is logged separately; for
        // example, msg "send" with args {3, ex} logs "send 3" plus ex.
        int count = thrown(args) == null ? args.length : args.length - 1;
        for (int i = 0; i < count; i++) {
            sb.append(' ').append(args[i]);
        }
        return sb.toString();
    }
}
