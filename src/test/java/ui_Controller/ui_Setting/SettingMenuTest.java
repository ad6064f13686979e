/*
 * Drives UI_SettingMenuController through its ListViews, dialogs and buttons. The tests check
 * CameraSettings values, saved preferences, which layouts are shown and which activities are
 * started. CameraSettings keeps its values across activity instances, so restart sets them to
 * other values before starting again; the later checks then prove the values came back from
 * preferences. The volume passed to start decides whether a memory card exists: PHONE has none and
 * CARD has one. Every interaction ends in idle, which runs 400 ms of posted work.
 */
package ui_Controller.ui_Setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotor.mini.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;

import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;
import common.message.MessageBundle;

/** The settings screen's jobs, through the real activity, its lists, dialogs and the app's hub. */
@RunWith(RobolectricTestRunner.class)
public class SettingMenuTest {
    private static final String PHONE = "/storage/emulated/0", CARD = "/storage/1234-ABCD";
    private ActivityController<UI_SettingMenuController> controller;
    private UI_SettingMenuController activity;

    /** Starts the screen with its files on volume (PHONE: no memory card). */
    private void start(String volume) {
        // The screen judges whether a card is present from this public directory's path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(volume));
        controller = Robolectric.buildActivity(UI_SettingMenuController.class).setup();
        activity = controller.get();
        idle();
    }

    /** The app is closed and started again: settings come back from the saved preferences. */
    private void restart(String volume) {
        controller.pause().stop().destroy();
        idle();
        // These values differ from what the tests expect after a restart (1, 1 and 0), so a
        // passing check cannot come from leftover static state.
        CameraSettings.setStoreLocation(0);
        CameraSettings.setVideoResolution(0);
        CameraSettings.setWaterMark(1);
        start(volume);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void tap(int listId, int pos) {
        ListView list = activity.findViewById(listId);
        // getChildAt needs the row to be laid out. The position is also passed as the id.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        idle();
    }

    private View menuRow(int pos) {
        ListView list = activity.findViewById(R.id.LV_ui_setting_menu);
        // Builds a fresh row from the adapter, so it shows the current values even when the list
        // has not been laid out again.
        return list.getAdapter().getView(pos, null, list);
    }

    private String menuValue(int pos) {
        return ((TextView) menuRow(pos).findViewById(R.id.text2)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private SharedPreferences prefs() {
        return PrefsProvider.getPreferences(activity);
    }

    private void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
    }

    private void post(int what) {
        activity.modeMain.sendUiMessage(new MessageBundle(what));
        idle();
    }

    @Test
    public void memoryCardIsRefusedWithoutACard() {
        start(PHONE);
        // Menu row 0 opens storage. Submenu row 1 is the memory card, which is refused without a
        // card.
        tap(R.id.LV_ui_setting_menu, 0);
        tap(R.id.LV_ui_setting_submenu, 1);
        assertEquals(0, CameraSettings.getStoreLocation());
        assertTrue(shown(R.id.LL_ui_setting_submenu));
        // No folder picker is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void memoryCardOpensTheFolderPickerAndIsKept() {
        start(CARD);
        tap(R.id.LV_ui_setting_menu, 0);
        tap(R.id.LV_ui_setting_submenu, 1);
        assertEquals(1, CameraSettings.getStoreLocation());
        assertEquals(activity.getString(R.string.memory_card), menuValue(0));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker is started for result with request code 42.
        assertEquals(42, picker.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The granted tree URI is persisted, so access outlives the activity.
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        restart(CARD);
        assertEquals(1, CameraSettings.getStoreLocation());
    }

    @Test
    public void videoAndPhotoResolutionAreChosenAndKept() {
        start(PHONE);
        // Menu rows 1 and 2 are video and photo resolution, and submenu row 1 picks the second
        // choice in each.
        tap(R.id.LV_ui_setting_menu, 1);
        tap(R.id.LV_ui_setting_submenu, 1);
        tap(R.id.LV_ui_setting_menu, 2);
        tap(R.id.LV_ui_setting_submenu, 1);
        assertEquals(1, CameraSettings.getVideoResolution());
        assertEquals(1, CameraSettings.getPhotoResolution());
        // After a choice, the screen returns from the submenu to the main menu.
        assertTrue(shown(R.id.LL_ui_setting_menu));
        assertEquals(activity.getString(R.string.video_resolution_1280_640_2_1), menuValue(1));
        restart(PHONE);
        assertEquals(1, CameraSettings.getVideoResolution());
        assertEquals(activity.getString(R.string.photo_resolution_3840_1920), menuValue(2));
    }

    @Test
    public void selfTimerIsChosenAndSaved() {
        start(PHONE);
        // Menu row 4 is the self-timer, and submenu row 3 is the 10-second choice.
        tap(R.id.LV_ui_setting_menu, 4);
        tap(R.id.LV_ui_setting_submenu, 3);
        assertEquals(3, CameraSettings.getSelfTimer());
        assertEquals(activity.getString(R.string.self_timer_10_sec), menuValue(4));
        controller.pause();
        // Clearing the value and loading it again shows that pause wrote it to preferences.
        CameraSettings.setSelfTimer(0);
        CameraSettings.load();                                // as the live view reads them at start
        assertEquals(3, CameraSettings.getSelfTimer());
    }

    @Test
    public void pipViewToggles() {
        start(PHONE);
        // Menu row 5 toggles picture-in-picture directly, without a submenu. A second tap brings
        // it back to 0.
        tap(R.id.LV_ui_setting_menu, 5);
        assertEquals(1, CameraSettings.getPipView());
        assertEquals(R.drawable.settings_toggle_off,
                shadowOf(((ImageView) menuRow(5).findViewById(R.id.setting_menu_list_icon)).getDrawable()).getCreatedFromResId());
        tap(R.id.LV_ui_setting_menu, 5);
        assertEquals(0, CameraSettings.getPipView());
    }

    @Test
    public void shutterSoundTogglesAndIsSaved() {
        start(PHONE);
        tap(R.id.LV_ui_setting_menu, 6);
        assertEquals(1, CameraSettings.getShutterSound());
        controller.pause();
        // Pausing writes the toggled value under shutterSound.
        assertEquals(1, prefs().getInt("shutterSound", 0));
    }

    @Test
    public void watermarkLogoIsPickedOnItsSamplePage() {
        start(PHONE);
        // Menu row 3 opens the watermark sample page instead of a submenu.
        tap(R.id.LV_ui_setting_menu, 3);
        assertTrue(shown(R.id.LL_ui_Setting_Watermark_SampleLayout));
        activity.findViewById(R.id.IB_Logo_3).performClick();
        assertEquals(3, CameraSettings.getWaterMark());
        assertTrue(shown(R.id.IV_WaterMark));
        activity.findViewById(R.id.IB_Logo_None).performClick();
        assertEquals(0, CameraSettings.getWaterMark());
        // Choosing no logo hides the watermark preview.
        assertFalse(shown(R.id.IV_WaterMark));
        activity.findViewById(R.id.IB_ui_setting_watermark_topBack).performClick();
        assertTrue(shown(R.id.LL_ui_setting_menu));
        restart(PHONE);
        // restart set the watermark to 1, so reading 0 here means the choice came back from
        // preferences.
        assertEquals(0, CameraSettings.getWaterMark());
    }

    @Test
    public void languageIsStoredAppliedAndTheScreenRebuilt() {
        start(PHONE);
        UI_SettingMenuController first = activity;
        assertEquals(activity.modeMain.getSystemLanguage(), CameraSettings.getLanguage());   // a new install: the phone's
        tap(R.id.LV_ui_setting_menu, 7);
        // Menu row 7 is language, and submenu row 1 stores language 1.
        tap(R.id.LV_ui_setting_submenu, 1);
        assertEquals(1, CameraSettings.getLanguage());
        assertEquals(1, prefs().getInt("language", 0));
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
        // The language change recreates the activity, so the controller now holds a new instance.
        assertNotSame(first, controller.get());
        Locale.setDefault(Locale.US);
        activity.modeMain.onCreate();                         // the app starts again
        // Starting the app again applies the stored language over the phone's locale.
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
    }

    @Test
    public void userInstructionsPageOpensAndLeadsBack() {
        start(PHONE);
        tap(R.id.LV_ui_setting_menu, 8);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UI_SettingUserInstructions.class.getName(), next.getComponent().getClassName());
        // Opening the instructions page finishes the settings screen.
        assertTrue(activity.isFinishing());
        UI_SettingUserInstructions page = Robolectric.buildActivity(UI_SettingUserInstructions.class, next).setup().get();
        assertEquals(page.getString(R.string.user_instructions_content),
                ((TextView) page.findViewById(R.id.TV_ui_setting_instructions_content)).getText().toString());
        // Back on the instructions page starts the settings menu again.
        page.findViewById(R.id.IB_ui_setting_instructions_topBack).performClick();
        assertEquals(UI_SettingMenuController.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legalAgreementAndPrivacyPagesLoadTheirUrls() {
        start(PHONE);
        tap(R.id.LV_ui_setting_menu, 10);
        // Menu row 10 opens About, and About row 1 opens the legal information.
        tap(R.id.LV_ui_setting_about, 1);
        assertTrue(shown(R.id.LL_ui_setting_legalInformation));
        assertEquals(activity.getString(R.string.legal_information_content),
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.WV_ui_setting_legalInformation_content)).getLastLoadedUrl());
        activity.findViewById(R.id.IB_ui_setting_legal_topBack).performClick();
        activity.findViewById(R.id.IB_ui_setting_about_topBack).performClick();
        // Tapping the privacy row's text opens the policy page in the shared WebView.
        menuRow(13).findViewById(R.id.text1).performClick();
        assertTrue(shown(R.id.LL_ui_setting_webView));
        assertEquals(activity.getString(R.string.privacy_policy_url),
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.WV_ui_setting_webView_content)).getLastLoadedUrl());
        activity.onBackPressed();
        // Back hides the WebView layout instead of leaving the screen.
        assertFalse(shown(R.id.LL_ui_setting_webView));
    }

    @Test
    public void termsToggleWarnsAndNoTurnsItBackOn() {
        start(PHONE);
        View userAgreement = menuRow(12);
        // Tapping the agreement toggle turns it off right away (1) and asks for confirmation.
        userAgreement.findViewById(R.id.LL_ui_setting_menu2_listview_icon).performClick();
        assertEquals(1, CameraSettings.getUserAgreementToggle());
        clickDialogButton(R.id.B_DialogRightButton);          // yes, 9253: it stays off
        assertEquals(1, CameraSettings.getUserAgreementToggle());
        menuRow(13).findViewById(R.id.LL_ui_setting_menu2_listview_icon).performClick();
        assertEquals(1, CameraSettings.getPrivacyPolicyToggle());
        clickDialogButton(R.id.B_DialogLeftButton);           // no, 9254: both back on
        assertEquals(0, CameraSettings.getUserAgreementToggle());
        assertEquals(0, CameraSettings.getPrivacyPolicyToggle());
    }

    @Test
    public void resetAllRestoresTheDefaults() {
        start(PHONE);
        // Two settings are changed first so that the reset has something to undo.
        tap(R.id.LV_ui_setting_menu, 1);
        tap(R.id.LV_ui_setting_submenu, 1);
        tap(R.id.LV_ui_setting_menu, 6);
        tap(R.id.LV_ui_setting_menu, 9);
        clickDialogButton(R.id.B_DialogRightButton);
        assertEquals(0, CameraSettings.getVideoResolution());
        assertEquals(0, CameraSettings.getShutterSound());
        assertEquals(1, CameraSettings.getWaterMark());
        assertEquals(activity.modeMain.getSystemLanguage(), CameraSettings.getLanguage());
        // The activity is fetched again because the reset may recreate it, for example when the
        // language is restored.
        activity = controller.get();
        assertFalse(activity.settingState.busy);
        // The default of -1 makes this check fail if the reset never wrote the key.
        assertEquals(0, prefs().getInt("videoResolution", -1));
    }

    @Test
    public void aboutShowsVersionAndRedDotAndVersionUpdatePosts() {
        start(PHONE);
        // Set before About opens, so the red dot is drawn on the first row.
        activity.settingState.updateAvailable = true;
        tap(R.id.LV_ui_setting_menu, 10);
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.TV_ui_setting_about_version)).getText().toString());
        ListView about = activity.findViewById(R.id.LV_ui_setting_about);
        assertEquals(View.VISIBLE, about.getChildAt(0).findViewById(R.id.IV_setting_about_update).getVisibility());
        tap(R.id.LV_ui_setting_about, 0);                     // no network: 9247
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(R.id.B_DialogSingleButton);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // From here on, the active network reports Internet, so the same row opens the download
        // page instead of the dialog.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        tap(R.id.LV_ui_setting_about, 0);                     // network: 9252
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(activity.getString(R.string.app_update_url), download.getDataString());
    }

    @Test
    public void ejectedCardFallsBackToPhoneStorage() {
        start(CARD);
        tap(R.id.LV_ui_setting_menu, 0);
        tap(R.id.LV_ui_setting_submenu, 1);
        // Ejecting the card while it is the chosen location must switch back to phone storage and
        // show the sdcard_removed toast.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file://" + CARD)));
        idle();
        assertFalse(activity.settingState.sdCardMounted);
        assertEquals(0, CameraSettings.getStoreLocation());
        assertEquals(activity.getString(R.string.device_storage), menuValue(0));
        assertEquals(activity.getString(R.string.sdcard_removed), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.tvToastText)).getText().toString());
        // Mounting the card again records its path in modeMain.appState.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + CARD)));
        idle();
        assertTrue(activity.settingState.sdCardMounted);
        assertEquals(CARD, activity.modeMain.appState.sdCardPath);
    }

    @Test
    public void backLeavesSubmenuThenMenuForTheLiveView() {
        start(PHONE);
        tap(R.id.LV_ui_setting_menu, 1);
        // The first Back leaves the submenu. The second leaves the screen for the live view.
        activity.onBackPressed();
        assertTrue(shown(R.id.LL_ui_setting_menu));
        assertFalse(shown(R.id.LL_ui_setting_submenu));
        activity.onBackPressed();
        idle();
        assertEquals("ui_Controller.ui_Liveview.UI_LiveViewController",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // The rules the jobs rest on.

    @Test
    public void storedMemoryCardFallsBackToPhoneWhenTheCardIsGone() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(PHONE));
        // A stored choice of memory card (1) when no card exists at start-up.
        PrefsProvider.getEditor(org.robolectric.RuntimeEnvironment.getApplication()).putInt("storeLocation", 1).commit();
        start(PHONE);
        assertEquals(0, CameraSettings.getStoreLocation());
        assertEquals(activity.getString(R.string.device_storage), menuValue(0));
    }

    @Test
    public void backIsIgnoredWhileBusy() {
        start(PHONE);
        // While busy, Back must neither leave nor start anything.
        activity.showBusy(true);
        activity.onBackPressed();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        post(12034);                                          // resumed: no longer busy
        assertFalse(activity.settingState.busy);
    }
}
