/*
 * Maps each settings-screen message id to its action on the UI_SettingMenuController given to the
 * constructor, which is the only state the handler keeps. Most cases first close the open dialog
 * through DialogHelper, then may switch screens, reset settings, restore toggles or show a dialog
 * or toast.
 */
package ui_Controller.ui_Setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.ToastHelper;
import com.fenrotor.mini.R;
import ui_Controller.ui_Liveview.UI_LiveViewController;

/**
 * The settings screen's UI messages: the buttons of its dialogs, the About page's version update,
 * its lifecycle (mode 2048) and leaving for the live view screen.
 */
public class SettingMessageHandler {

    private final UI_SettingMenuController activity;

    public SettingMessageHandler(UI_SettingMenuController activity) {
        this.activity = activity;
    }

    public void dispatch(Message msg) {
        // The id is logged in hex, so 9220 appears as 0x2404 and 8448 as 0x2100.
        Logger.log("SettingMessageHandler", "UI_Handler:0x" + Integer.toHexString(msg.what), 3);

        switch (msg.what) {
            // Leave for the live view screen; it frees the keys again when it starts (12033).
            case 8448:
                DialogHelper.dismissFor(activity);
                // switchActivity drops the current mode's group from UI_ModeMain's screen map,
                // starts the live view and finishes this activity.
                activity.modeMain.switchActivity(256, activity, new Intent(activity, UI_LiveViewController.class));
                // The lock follows the switch; 268435455 is 0x0FFFFFFF, the low 28 key bits, the
                // same bits initSettingMode frees.
                activity.modeMain.lockKeys(268435455L);
                break;

            // Reset all: yes. The screen is rebuilt in the system language, which ends the busy view.
            case 9220:
                DialogHelper.dismissFor(activity);
                // The busy view is shown before the reset starts, so it stays up while the screen
                // is rebuilt and is cleared by 12034.
                activity.showBusy(true);
                activity.resetAllSettings();
                break;

            // A dialog's "no" or "OK".
            case 12039:
                DialogHelper.dismissFor(activity);
                break;

            // Version update without a network.
            case 9247:
                // The single button sends 12039, which only dismisses this dialog.
                DialogHelper.showOneButtonDialog(activity, true, true, false,
                        activity.getString(R.string.youtubelive_title_internet),
                        activity.getString(R.string.version_update_no_internet),
                        activity.getString(R.string.ok), 12039);
                break;

            // Version update with a network: a known newer version (the About page's red dot) is
            // fetched from its download page, else the user is told this one is the latest.
            case 9252:
                if (activity.settingState.updateAvailable) {
                    // ACTION_VIEW hands the app_update_url string resource to whatever app handles
                    // that link.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(activity.getString(R.string.app_update_url))));
                } else {
                    new ToastHelper(activity, true, activity.getString(R.string.version_latest), 2000);
                }
                break;

            // Terms warning: yes keeps the term turned off, no turns both back on.
            case 9253:
                DialogHelper.dismissFor(activity);
                break;
            case 9254:
                DialogHelper.dismissFor(activity);
                activity.resetToggles();
                break;

            // Resumed: a screen rebuilt after a reset is no longer busy.
            case 12034:
                activity.showBusy(false);
                break;

            // Paused: its dialog does not outlive the screen.
            case 12035:
                DialogHelper.dismissFor(activity);
                break;

            // Any other id, including ones other screens use, is ignored here.
            default:
                break;
        }
    }
}
