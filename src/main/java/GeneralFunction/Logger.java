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

    /** Free bytes on the storage holding path (its nearest existing folder); 0 when none. */
    public static long getAvailableSize(String path) {
        java.io.File dir = new java.io.File(path);
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace();
    }

    /** Release notes, one per line, each line marked as a list item. */
    public static String formatNotes(String notes) {
        if (notes == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String line : notes.split("\n")) {
            if (!line.trim().isEmpty()) {
                text.append(text.length() == 0 ? "" : "\n").append("- ").append(line.trim());
            }
        }
        return text.toString();
    }
}
