package GeneralFunction;

import android.util.Log;

/**
 * Log output for the whole app. Level 0 is an error, 1 a warning, 2 info, 3 and above debug.
 */
public class Logger {

    public static void log(String tag, String msg, int level) {
        if (level <= 0) {
            Log.e(tag, msg);
        } else if (level == 1) {
            Log.w(tag, msg);
        } else if (level == 2) {
            Log.i(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }
}
