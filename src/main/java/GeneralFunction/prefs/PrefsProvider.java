/*
 * Gives every caller the same private "mini_settings" preferences file. getEditor returns a fresh
 * editor, and its changes persist only after the caller applies or commits them.
 */
package GeneralFunction.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one SharedPreferences file. */
public class PrefsProvider {

    private static final String NAME = "mini_settings";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }
}
