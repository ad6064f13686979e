package GeneralFunction;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import GeneralFunction.settings.CameraSettings;

/**
 * Log output for the whole app. Level 0 is an error, 1 a warning, 2 info, 3 and above debug.
 */
public class Logger {

    /** The settings' languages by index: 0 Simplified Chinese, 1 Traditional Chinese, 2 English, 3 Russian … 9 Arabic. */
    public static final String[] LANGUAGE_TAGS = {"zh-CN", "zh-TW", "en", "ru", "es", "ja", "ko", "fr", "de", "ar"};

    /** Makes language langIdx the app's locale; screens created after this show it. */
    public static void applyLocale(int langIdx) {
        Locale locale = Locale.forLanguageTag(LANGUAGE_TAGS[langIdx]);
        Locale.setDefault(locale);
        Resources res = CameraSettings.context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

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

    /** Free bytes on the storage holding path; 0 when it can't be read. */
    public static long getAvailableSize(String path) {
        return getAvailableSize(path, 0);
    }

    /**
     * Free bytes on the storage holding path (the nearest existing folder of it); errorValue when
     * there is no path.
     */
    public static long getAvailableSize(String path, int errorValue) {
        if (path == null) {
            return errorValue;
        }
        File dir = new File(path);
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? errorValue : dir.getUsableSpace();
    }

    /** Root of a mounted removable SD card (e.g. "/storage/ABCD-1234"), or null when there is none. */
    public static String getSdCardPath(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir == null || !Environment.isExternalStorageRemovable(dir)
                    || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int app = path.indexOf("/Android/data/");
            return app > 0 ? path.substring(0, app) : path;
        }
        return null;
    }

    /** The EXIF orientation of a JPEG (1..8), -1 when it has none or can't be read. */
    public static int readOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (IOException e) {
            return -1;
        }
    }

    /** Release notes, one per line (escaped "\\n" too), each line marked as a list item. */
    public static String formatNotes(String notes) {
        if (notes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : notes.replace("\\n", "\n").split("\n")) {
            if (line.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append("- ").append(line.trim());
            }
        }
        return sb.toString();
    }
}
