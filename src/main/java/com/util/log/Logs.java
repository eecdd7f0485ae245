/*
 * The utility log: of gives a printer for a tag, whose print and printf write through
 * android.util.Log under that tag.
 */
package com.util.log;

import android.util.Log;

public final class Logs {
    private final String tag;

    private Logs(String tag) {
        this.tag = tag;
    }

    public static Logs of(String tag) {
        return new Logs(tag);
    }

    public void print(String msg) {
        Log.i(tag, msg);
    }

    public void printf(String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }
}
