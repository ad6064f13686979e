/*
 * Stand-in for the Facebook sign-in service, which can't be had here. It knows only whether a
 * sign-in left an access token and a user name in the app's preferences ("facebookAccessToken",
 * "facebookUserName"); it makes none. Signing in here keeps a local session under those names, and
 * a live video's stream address is a file on this device (the FLV the stream is written to).
 */
package GeneralFunction.facebook;

import android.content.Context;

import java.io.File;
import java.util.UUID;

import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;

public class FacebookLogin {

    public static class Account {
        private final String userName;

        Account(String userName) {
            this.userName = userName;
        }

        public String getUserName() {
            return userName;
        }
    }

    public static boolean isLoggedIn() {
        return PrefsProvider.getPreferences(CameraSettings.context).getString("facebookAccessToken", null) != null;
    }

    /** The signed-in account, or null. */
    public static Account getAccount() {
        return isLoggedIn() ? new Account(PrefsProvider.getPreferences(CameraSettings.context).getString("facebookUserName", "")) : null;
    }

    /** Signs this device's user in: a local session under the user's name. */
    public static void logIn(String userName) {
        PrefsProvider.getEditor(CameraSettings.context).putString("facebookAccessToken", UUID.randomUUID().toString())
                .putString("facebookUserName", userName).commit();
    }

    public static void logOut() {
        PrefsProvider.getEditor(CameraSettings.context).remove("facebookAccessToken").remove("facebookUserName").commit();
    }

    /** Creates a live video for the signed-in user: its stream address, or null when signed out. */
    public static String createLiveVideo(Context context) {
        if (!isLoggedIn()) {
            return null;
        }
        File stream = new File(context.getFilesDir(), "facebook_live/" + System.currentTimeMillis() + ".flv");
        stream.getParentFile().mkdirs();
        return stream.getPath();
    }
}
