/*
 * Thin wrapper that passes a tag and message to android.util.Log at info, verbose, debug or error
 * level.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

class Logger
{
    void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
