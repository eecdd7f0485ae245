/*
 * The app's tagged logger: get and tag give a logger for a tag, whose info, warn and error write
 * through android.util.Log under that tag.
 */
package com.app.log;

import android.util.Log;

public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger get(String tag) {
        return new Logger(tag);
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
