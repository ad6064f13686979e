package GeneralFunction;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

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
}
