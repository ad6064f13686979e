/*
 * Stand-in for the Facebook sign-in service, which can't be had here. It knows only whether a
 * sign-in left an access token and a user name in the app's preferences ("facebookAccessToken",
 * "facebookUserName"); it makes none.
 */
package GeneralFunction.facebook;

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
}
