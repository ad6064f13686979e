/*
 * Runs the camera settings screen as one activity whose main list, submenu, about, legal,
 * watermark, web, busy and protect layers are stacked layouts switched by visibility and slide
 * animations. Values live in the static CameraSettings store: loadSettings fills it from shared
 * preferences in onCreate, and saveSettings writes it back in onPause. A tap records the menu
 * position in the shared settingState (selectedOption, then selectedSubOption), and
 * onOptionChanged writes that choice into CameraSettings and the menu arrays. The adapters read
 * arrays owned by the activity, so changing an array and calling refreshView redraws a list.
 */
package ui_Controller.ui_Setting;

import GeneralFunction.DialogHelper;
import GeneralFunction.DimensionBuilder;
import GeneralFunction.Logger;
import GeneralFunction.ToastHelper;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.message.MessageBundle;
import common.message.ValueConverter;
import common.net.util.NetworkUtil;
import com.fenrotor.mini.R;
import ui_Controller.state.DisplaySettings;
import ui_Controller.state.PlayerController;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Everything here reaches shared state through modeMain, which onCreate obtains by casting
 * getApplication() to UI_ModeMain. The application class must therefore be that type, or the cast
 * throws before any view is built.
 */
public class UI_SettingMenuController extends BaseActivity {
    /**
     * Both values are set in onCreate from the display metrics, in pixels. Every list row is
     * screenHeight / rowDivisor tall, and the section header row is screenWidth / 10 tall.
     */
    private int screenWidth = 0, screenHeight = 0;
    /**
     * isLandscape reports true only when this holds 2.
     */
    private int activityMode = -1;
    /**
     * Row height divisor shared by all three adapters; integer division applies, so a
     * 1920-pixel-high screen gives 1920 / 11 = 174-pixel rows. A larger value makes every row
     * shorter and fits more rows on screen.
     */
    public int rowDivisor = 11;

    // Message Handler
    private SettingMessageHandler messageHandler = null;
    /**
     * Set once in onCreate and never cleared; the send methods below check it for null before
     * forwarding and log instead when it is missing.
     */
    protected UI_ModeMain modeMain = null;
    // Camera Status
    protected DisplaySettings settingState = null;
    /**
     * Assigned in applyOrientation to the app state's controller object; the orientation checks
     * there read the same object through modeMain.
     */
    protected PlayerController config = null;

    // Submenu
    private LinearLayout submenuTextLayout = null, submenuIconLayout = null, bottomLayout = null;
    private ImageView spareImage = null;
    /**
     * Overlay for the user agreement and privacy policy pages; onBackPressed tests it before any
     * other layer, so an open page always closes first.
     */
    private LinearLayout webContainer = null;
    private ImageButton webBackButton = null;
    private TextView webTitle = null;
    /**
     * Loaded with a URL string resource by showUserAgreement or showPrivacyPolicy and blanked
     * again by hideWebView.
     */
    private WebView webView = null;

    private int pendingIndex = 0;

    // UI
    private TextView submenuTitle = null, aboutTitle = null;
    /**
     * Built once in setupMenu; onOptionChanged, resetToggles, refreshMenuAdapter and the media
     * receiver all redraw through it.
     */
    private MenuAdapter menuAdapter = null;
    /**
     * Replaced on every showSubmenu call, and null until the first submenu opens, which is why
     * onOptionChanged checks it before refreshing.
     */
    private SubmenuAdapter submenuAdapter = null;
    private AboutAdapter aboutAdapter = null;

    /**
     * The fourteen titles in the order initMenuTitles adds them; the index of each title is the
     * menu position tested by every switch and if in this class, from 0 for storage to 13 for the
     * privacy policy.
     */
    private ArrayList<String> menuTitles = null;
    /**
     * Each option list is indexed by the stored CameraSettings value of its setting, so a
     * self-timer value of 2 shows selfTimerOptions.get(2) as the storage subtitle would show
     * storageOptions.get(getStoreLocation()).
     */
    private ArrayList<String> storageOptions = null, videoOptions = null,
            photoOptions = null, selfTimerOptions = null, pipOptions = null,
            shutterOptions = null, watermarkOptions = null, languageOptions = null,
            extraOptions = null, aboutItems = null, reservedTitles = null,
            reservedValues = null;

    // Button
    private ImageButton backButtonMain = null, submenuBackButton = null,
            aboutBackButton = null, legalBackButton = null;

    // Layout
    private LinearLayout menuLayout = null, submenuLayout = null, aboutLayout =
            null, reservedLayout = null, submenuTwoLayout = null;

    private LinearLayout legalLayout = null;

    // ListView
    private ListView menuListView = null, submenuListView = null, aboutListView = null;

    // Menu
    private Boolean[] menuVisibleFlags =
            {true, true, true, true, true, false, false, true, false, false,
                    false, false, false, false};
    /**
     * Per-position text color choice, read only while the adapter is not dimmed: true gives gray2B
     * titles (and gray88 subtitles), false gives grayC0. menuVisibleFlags above is false at
     * positions 5, 6 and 8 to 13, which sends those rows to the header or setting_menu_2 layouts
     * instead of the standard one.
     */
    private Boolean[] menuDimmedFlags =
            {false, false, false, false, false, false, false, true, true, false,
                    true, true, true, true};

    /**
     * The same array object is handed to MenuAdapter as its icon array, so writes here and writes
     * through setToggleIcon land in the same slots; a slot of 0 shows no image.
     */
    private int[] menuIcons = null;
    /**
     * One subtitle per menu position; getView reads this field directly rather than a copy, so
     * refreshOptionValues replacing the array is picked up on the next redraw.
     */
    private String[] menuValues = null;
    /**
     * Holds ids 0 to 13; its size is the menu adapter's row count, and each id equals its
     * position.
     */
    private ArrayList<Integer> menuIds = null;

    // Submenu
    private int[] storageRadioIcons = null, videoRadioIcons = null,
            photoRadioIcons = null, selfTimerRadioIcons = null, languageRadioIcons = null;

    // About Options
    private int[] aboutIcons = null;
    /**
     * Rebuilt by both showSubmenu and showAbout; each adapter keeps the list object it was
     * constructed with, so rebuilding this field does not alter an adapter already set.
     */
    private ArrayList<Integer> submenuIds = null;
    private TextView versionText = null;

    // WebView
    private WebView legalWebView = null;

    // Busy view
    private LinearLayout busyLayout = null;
    private ImageView busyIcon = null;
    private TextView busyText = null;

    /**
     * Filled by initWatermarkView in the order none, 1, 2, 3, 4, so index i here, index i in
     * logoLayouts and watermark value i all refer to the same logo.
     */
    private ArrayList<ImageButton> logoButtons = new ArrayList<>(5);
    private ArrayList<LinearLayout> logoLayouts = new ArrayList<> (5);
    private LinearLayout  watermarkSampleLayout = null;

    /**
     * updateLogoSelection scrolls it so the selected logo is in view, 160 pixels per logo.
     */
    private HorizontalScrollView logoScroller = null;
    private LinearLayout logoNoneLayout = null, logo1Layout = null,  logo2Layout = null,  logo3Layout = null, logo4Layout = null;
    private ImageButton watermarkBackButton = null,
            logoNoneButton = null, logo1Button = null, logo2Button = null, logo3Button = null, logo4Button = null ;
    private TextView watermarkTitle = null;
    private  ImageView watermarkCheckIcon = null, watermarkSampleImage=null;

    // Arrays
    // Menu
    private Integer[] menuIdArray = null;
    // Submenu
    private Integer[] storageIdArray = null, videoIdArray = null,
            photoIdArray = null, liveViewIdArray = null,
            selfTimerIdArray = null, pipIdArray = null, shutterIdArray = null,
            watermarkIdArray = null, languageIdArray = null;
    // About
    private Integer[] aboutIdArray = null;

    private Context appContext = null;

    // Wake lock
    protected PowerManager.WakeLock wakeLock = null;

    /**
     * Transparent overlay shown while a slide animation runs; its touch listener consumes every
     * event so no row can be tapped mid-animation.
     */
    private LinearLayout protectLayout = null;

    /**
     * Each array holds the row ids 0 to n-1 for one list, and its length decides how many rows the
     * matching adapter shows. languageIdArray has three ids, so the language submenu lists only
     * the first three of the ten languageOptions entries.
     */
    private void initIntArrays()
    {
        // Menu
        menuIdArray = new Integer[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        // Submenu
        storageIdArray = new Integer[] {0, 1};
        videoIdArray = new Integer[] {0, 1};
        photoIdArray = new Integer[] {0, 1};
        liveViewIdArray = new Integer[] {0, 1};
        selfTimerIdArray = new Integer[] {0, 1, 2, 3};
        pipIdArray = new Integer[] {0, 1};
        shutterIdArray = new Integer[] {0, 1};
        watermarkIdArray = new Integer[] {0, 1, 2, 3, 4};
        languageIdArray = new Integer[] {0, 1, 2};
        // About
        aboutIdArray = new Integer[] {0, 1};
    }

    /**
     * The add order fixes every menu position used elsewhere; inserting or moving a title shifts
     * the hard-coded indexes in the click listener, getView, onOptionChanged and
     * refreshOptionValues.
     */
    private void initMenuTitles()
    {
        menuTitles = new ArrayList<String>();
        menuTitles.add(getResources().getString(R.string.store_location));
        menuTitles.add(getResources().getString(R.string.video_resolution));
        menuTitles.add(getResources().getString(R.string.photo_resolution));
        menuTitles.add(getResources().getString(R.string.water_mark));
        menuTitles.add(getResources().getString(R.string.self_timer));
        menuTitles.add(getResources().getString(R.string.pip_view));
        menuTitles.add(getResources().getString(R.string.shutter_sound));
        menuTitles.add(getResources().getString(R.string.language));
        menuTitles.add(getResources().getString(R.string.user_instructions));
        menuTitles.add(getResources().getString(R.string.reset_all));
        menuTitles.add(getResources().getString(R.string.about));
        menuTitles.add(getResources().getString(R.string.declaration_terms));
        menuTitles.add(getResources().getString(R.string.user_agreement));
        menuTitles.add(getResources().getString(R.string.privacy_policy));
    }

    /**
     * Default icon per position: arrows for the submenu rows, no image for rows 8 to 11, and the
     * "on" toggle for rows 5, 6, 12 and 13. Rows 5 and 6 then follow the stored value, so a stored
     * PIP value of 1 shows settings_toggle_off at position 5.
     */
    public void initMenuIcons()
    {
        menuIcons =
                new int[] {
                        R.drawable.settings_arrow, R.drawable.settings_arrow,
                        R.drawable.settings_arrow, R.drawable.settings_arrow,
                        R.drawable.settings_arrow, R.drawable.settings_toggle_on,
                        R.drawable.settings_toggle_on, R.drawable.settings_arrow,
                        0, 0,
                        0, 0,
                        R.drawable.settings_toggle_on, R.drawable.settings_toggle_on};
        if (CameraSettings.getPipView() == 1)
        {
            menuIcons[5] = R.drawable.settings_toggle_off;
        }
        if (CameraSettings.getShutterSound() == 1)
        {
            menuIcons[6] = R.drawable.settings_toggle_off;
        }
    }

    /**
     * The order matters: the title and option lists must exist before refreshOptionValues indexes
     * into them, and menuValues and menuIcons must exist before MenuAdapter is constructed with
     * them.
     */
    private void setupMenu()
    {
        // Make menu array
        initMenuTitles();
        // Initialize options
        initOptionTitles();
        initAboutTitles();

        // Legal information web view
        initLegalWebView();

        // Fills menuValues from CameraSettings, so loadSettings has to run before this method for
        // the subtitles to show stored values.
        refreshOptionValues();

        // Icons
        initMenuIcons();

        TextView title = findViewById(R.id.TV_ui_setting_menu_title);
        title.setText(getResources().getString(R.string.settings));

        backButtonMain = findViewById(R.id.IB_ui_setting_menu_topBack);
        backButtonMain.setOnClickListener(topBackClickListener);

        // ListView menu
        menuLayout = findViewById(R.id.LL_ui_setting_menu);
        menuListView = findViewById(R.id.LV_ui_setting_menu);
        menuIds = new ArrayList<Integer>();
        menuIds.addAll(Arrays.asList(menuIdArray));
        // showTimer is copied from the app state's enabled flag. It gates toggles, submenus, the
        // watermark page and reset below. It is also the adapter's dimmed flag, and while that
        // flag is true getView skips text coloring.
        settingState.showTimer = modeMain.appState.enabled;
        menuAdapter =
                new MenuAdapter(this, menuIcons, menuTitles, menuValues,
                        menuIds, settingState.showTimer);
        menuListView.setAdapter(menuAdapter);

        // Branches on the tapped position: 5 and 6 flip a toggle in place, 0, 1, 2, 4 and 7 open
        // the radio submenu, 3 opens the watermark page, 8 starts the user guide, 9 asks to reset
        // everything and 10 opens the about page. Rows 12 and 13 handle taps on their own views
        // inside getView.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // selectedOption keeps the tapped menu position. onOptionChanged, the storage check
                // in the submenu click and mediaReceiver all read it later.
                settingState.selectedOption = position;
                // A toggle row flips from its current subtitle: if it equals the "on" string,
                // selectedSubOption becomes 1 and the off icon is used; otherwise 0 and the on
                // icon. onOptionChanged then stores that 0 or 1 and picks the matching subtitle.
                if (settingState.showTimer
                        && (settingState.selectedOption == 5 || settingState.selectedOption == 6)) {
                    if (menuValues[settingState.selectedOption]
                            .equals(getResources().getString(R.string.on))) {
                        settingState.selectedSubOption = 1;
                        menuIcons[settingState.selectedOption] = R.drawable.settings_toggle_off;
                    } else {
                        settingState.selectedSubOption = 0;
                        menuIcons[settingState.selectedOption] = R.drawable.settings_toggle_on;
                    }
                    // Writes the same menuIcons slot again through the adapter, since both refer
                    // to one array.
                    menuAdapter.setToggleIcon(position, settingState.selectedSubOption);
                    onOptionChanged();
                }

                else if (settingState.showTimer && (
                        settingState.selectedOption == 0
                        || settingState.selectedOption == 1                //resolution submenu
                        || settingState.selectedOption == 2
                        || settingState.selectedOption == 4
                        || settingState.selectedOption == 7)
                        || settingState.selectedOption == 7){          //Language submenu
                    // The submenu list is filled before the slide starts, so it is already
                    // populated when it appears.
                    showSubmenu(position);

                    //set submenu slide out effect.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(submenuLayout, "translationX", 1600, 0);  // slide from right
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuLayout.setVisibility(View.INVISIBLE);
                            // accept input again once the animation ends
                            setProtectLayerVisible(false);
                        }
                    });
                    anim.setDuration(300);
                    // block input while animating
                    setProtectLayerVisible(true);
                    anim.start();
                    // 0 is the value of View.VISIBLE.
                    submenuLayout.setVisibility(0);
                }

                else if (settingState.showTimer && position==3){
                    //--------------------------------set menu slide out effect
                    ObjectAnimator anim = ObjectAnimator.ofFloat(watermarkSampleLayout, "translationX", 1600, 0);  // slide from right
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuLayout.setVisibility(View.INVISIBLE);

                            // accept input again once the animation ends
                            setProtectLayerVisible(false); // false = hide the protect Layer
                        }
                    });
                    anim.setDuration(300);
                    // block input while animating
                    setProtectLayerVisible(true);
                    anim.start();

                    // Makes the page visible and loads the sample image; the translation set by
                    // the animator already places it off screen at this point.
                    showWatermarkSample(true);
                }

                else if (position==8) { //user guide page
                    // Finishing this activity runs onPause, so settings are saved, and onDestroy,
                    // so the media receiver is unregistered before the user guide takes over.
                    Intent intent = new Intent(UI_SettingMenuController.this, UI_SettingUserInstructions.class); //call UI_SettingUserInstructions
                    startActivity(intent);
                    finish();
                }

                else if (settingState.showTimer && position == 9){
                    // build dialog
                    DialogHelper.dismissFor(UI_SettingMenuController.this);

                    // The button labels and the response ids are parallel arrays: "no" pairs with
                    // 12039 and "yes" with 9220.
                    DialogHelper.showTwoButtonDialog(
                            UI_SettingMenuController.this,
                            true,
                            true,
                            false,
                            getResources().getString(R.string.reset_all_title),
                            getResources().getString(R.string.reset_all_check),
                            //-------content of the buttons-------
                            new String[]{
                                    getResources().getString(R.string.reset_all_no),
                                    getResources().getString(R.string.reset_all_yes)},
                            //--------Button_ID for response-------------------
                            new int[]{12039, 9220});
                }

                else if (position==10) { //about page in submenu
                    // The about list is rebuilt each time it opens, which also refreshes the
                    // version text and the update dot.
                    showAbout();

                    //set submenu slide out effect.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(aboutLayout, "translationX", 1600, 0);  // slide from right

                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            menuLayout.setVisibility(View.INVISIBLE);

                            // accept input again once the animation ends
                            setProtectLayerVisible(false); // false = hide the protect Layer
                        }
                    });
                    anim.setDuration(300);
                    anim.start();
                    // block input while animating
                    setProtectLayerVisible(true);
                // 0 is View.VISIBLE; the layer slides in from the right over the main list.
                aboutLayout.setVisibility(0);
                    }

            }
        });
    }

    /**
     * Picks the image for the stored watermark: values 1 to 4 map to their logo drawables, and 0
     * maps to a language-specific "none" logo (language 0 uses sc, 2 uses eng, any other tc). The
     * IV_WaterMark check icon is cleared to resource 0 instead when the value is 0. Each break
     * sits inside the if branches, so case 0 never falls into case 1; any other value leaves the
     * image as it was.
     */
    private  void updateLogoImage(ImageView imgView)
    {
        switch (CameraSettings.getWaterMark()){
            case 0:
                if ( CameraSettings.getLanguage() ==0){ // Simplified Chinese
                    if(imgView.getId() == R.id.IV_WaterMark ){ //not to show watermark
                        imgView.setImageResource(0);
                        break;
                    }
                    else{
                    imgView.setImageResource(R.drawable.settings_logo_0_sc);
                    break;
                    }
                }
                else if ( CameraSettings.getLanguage() ==2){ // English
                if(imgView.getId() == R.id.IV_WaterMark ){ //not to show watermark
                    imgView.setImageResource(0);
                    break;
                }
                else {
                    imgView.setImageResource(R.drawable.settings_logo_0_eng);
                    break;
                }
            }
                else{ // Traditional Chinese and other languages
                    if(imgView.getId() == R.id.IV_WaterMark ){ //not to show watermark
                        imgView.setImageResource(0);
                        break;
                    }
                    else{
                        imgView.setImageResource(R.drawable.settings_logo_0_tc);
                        break;
                    }
                }

            case 1:
                imgView.setImageResource(R.drawable.settings_logo_1);
                break;
            case 2:
                imgView.setImageResource(R.drawable.settings_logo_2);
                break;
            case 3:
                imgView.setImageResource(R.drawable.settings_logo_3);
                break;
            case 4:
                imgView.setImageResource(R.drawable.settings_logo_4);
                break;
        }

    }

    /**
     * Puts every logo button back to its plain image, so the caller can then mark exactly one with
     * a cursor drawable.
     */
    private  void resetLogoButtons(){
        if ( CameraSettings.getLanguage() ==0){ // Simplified Chinese
            logoNoneButton.setImageResource(R.drawable.settings_logo_0_sc);
        }
        else if ( CameraSettings.getLanguage() ==2){ // English
            logoNoneButton.setImageResource(R.drawable.settings_logo_0_eng);
        }
        else{ // Traditional Chinese and other languages
            logoNoneButton.setImageResource(R.drawable.settings_logo_0_tc);
        }
        logo1Button.setImageResource(R.drawable.settings_logo_1);
        logo2Button.setImageResource(R.drawable.settings_logo_2);
        logo3Button.setImageResource(R.drawable.settings_logo_3);
        logo4Button.setImageResource(R.drawable.settings_logo_4);

    }

    /**
     * Expects resetLogoButtons to have run first, since only the selected button is changed here.
     */
    protected  void updateLogoSelection()   //keep the current logo selection into watermark Scroller
    {
        switch (CameraSettings.getWaterMark()){
            case 0:
                if ( CameraSettings.getLanguage() ==0){ // Simplified Chinese
                    logoNoneButton.setImageResource(R.drawable.settings_logo_0_sc_cursor);
                }
                else if ( CameraSettings.getLanguage() ==2){ // English
                    logoNoneButton.setImageResource(R.drawable.settings_logo_0_eng_cursor);
                }
                else{ // Traditional Chinese and other languages
                    logoNoneButton.setImageResource(R.drawable.settings_logo_0_tc_cursor);
                }
                break;
            case 1:
                logo1Button.setImageResource(R.drawable.settings_logo_1_cursor);
                break;
            case 2:
                logo2Button.setImageResource(R.drawable.settings_logo_2_cursor);
                break;
            case 3:
                logo3Button.setImageResource(R.drawable.settings_logo_3_cursor);
                break;
            case 4:
                logo4Button.setImageResource(R.drawable.settings_logo_4_cursor);
                break;
        }

        // The scroll offset is the watermark value times 160 pixels: value 3 scrolls to x = 480,
        // and value 0 to the start.
        logoScroller.scrollTo(CameraSettings.getWaterMark()*160,0); //scroller keeps in the current position
    }



    /**
     * The position of each string is the stored value it stands for; for example a storeLocation
     * of 1 shows memory_card. For PIP and shutter sound, index 0 is "on" and 1 is "off", matching
     * initMenuIcons, where a value of 1 shows the off toggle.
     */
    private void initOptionTitles()
    {
        // 存储位置
        storageOptions = new ArrayList<String>();
        storageOptions.add(getResources().getString(R.string.device_storage));
        storageOptions.add(getResources().getString(R.string.memory_card));

        // 视频分辨率
        videoOptions = new ArrayList<String>();
        videoOptions.add(getResources().getString(R.string.video_resolution_1920_960_2_1));
        videoOptions.add(getResources().getString(R.string.video_resolution_1280_640_2_1));

        // 照片分辨率
        photoOptions = new ArrayList<String>();
        photoOptions.add(getResources().getString(R.string.photo_resolution_5376_2688));
        photoOptions.add(getResources().getString(R.string.photo_resolution_3840_1920));

        // 自拍拍摄间隔
        selfTimerOptions = new ArrayList<String>();
        selfTimerOptions.add(getResources().getString(R.string.self_timer_off));
        selfTimerOptions.add(getResources().getString(R.string.self_timer_2_sec));
        selfTimerOptions.add(getResources().getString(R.string.self_timer_5_sec));
        selfTimerOptions.add(getResources().getString(R.string.self_timer_10_sec));

        // PIP View
        pipOptions = new ArrayList<String>();
        pipOptions.add(getResources().getString(R.string.pip_view_on));
        pipOptions.add(getResources().getString(R.string.pip_view_off));

        // 快门声音
        shutterOptions = new ArrayList<String>();
        shutterOptions.add(getResources().getString(R.string.shutter_sound_on));
        shutterOptions.add(getResources().getString(R.string.shutter_sound_off));

        // 浮水印
        watermarkOptions = new ArrayList<String>();
        watermarkOptions.add(getResources().getString(R.string.water_mark_on));
        watermarkOptions.add(getResources().getString(R.string.water_mark_off));

        // Language
        languageOptions = new ArrayList<String>();
        languageOptions.add(getResources().getString(R.string.language_simplified_chinese));
        languageOptions.add(getResources().getString(R.string.language_traditional_chinese));
        languageOptions.add(getResources().getString(R.string.language_english));
        languageOptions.add(getResources().getString(R.string.language_russian));
        languageOptions.add(getResources().getString(R.string.language_spanish));
        languageOptions.add(getResources().getString(R.string.language_japanese));
        languageOptions.add(getResources().getString(R.string.language_korean));
        languageOptions.add(getResources().getString(R.string.language_french));
        languageOptions.add(getResources().getString(R.string.language_deutsch));
        languageOptions.add(getResources().getString(R.string.language_arabic));
    }

    /**
     * Creates fresh arrays with every radio off; showSubmenu then turns on the stored choice. Each
     * length equals its option list, so a stored value outside 0 to length-1 makes the radio write
     * in showSubmenu throw ArrayIndexOutOfBoundsException.
     */
    private void initRadioIcons()
    {
        storageRadioIcons =
                new int[] {R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off};
        videoRadioIcons =
                new int[] {R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off};
        photoRadioIcons =
                new int[] {R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off};
        selfTimerRadioIcons =
                new int[] {R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off};
        languageRadioIcons =
                new int[] {R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off,
                        R.drawable.settings_radio_off};
    }

    /**
     * The views are looked up on every call and the adapter is chosen by the menu position. For
     * example, position 4 with a stored self-timer of 2 lists four timer options with the third
     * radio on. Positions other than 0, 1, 2, 4 and 7 leave submenuAdapter as it was before the
     * call.
     */
    private void showSubmenu(int position)
    {
        // Reset radio icons
        initRadioIcons();

        submenuTextLayout =
                findViewById(R.id.LL_ui_setting_submenu_listview_text);
        submenuIconLayout =
                findViewById(R.id.LL_ui_setting_submenu_listview_icon);
        submenuTwoLayout = findViewById(R.id.LL_ui_setting_submenu2);

        submenuTitle = findViewById(R.id.TV_ui_setting_submenu_title);
        submenuTitle.setText(menuTitles.get(position));

        submenuListView = findViewById(R.id.LV_ui_setting_submenu);
        submenuBackButton = findViewById(R.id.IB_ui_setting_submenu_topBack);
        submenuBackButton.setOnClickListener(topBackClickListener);

        // A new list each time, so the new adapter does not share its ids with the previous
        // submenu or the about page.
        submenuIds = new ArrayList<Integer>();
        switch (position) {
            case 0:
                // System storage/SD card
                submenuIds.addAll(Arrays.asList(storageIdArray));
                // getStoreLocation must be 0 or 1 here; loadSettings and resetStorageSelection
                // both fall back to 0 when no memory card path exists.
                storageRadioIcons[CameraSettings.getStoreLocation()] =
                        R.drawable.settings_radio_on;
                submenuAdapter =
                        new SubmenuAdapter(this, storageRadioIcons,
                                storageOptions, submenuIds);
                break;
            case 1:
                // Video resolution
                submenuIds.addAll(Arrays.asList(videoIdArray));
                videoRadioIcons[CameraSettings.getVideoResolution()] =
                        R.drawable.settings_radio_on;
                submenuAdapter =
                        new SubmenuAdapter(this, videoRadioIcons,
                                videoOptions, submenuIds);
                break;
            case 2:
                // Photo resolution
                submenuIds.addAll(Arrays.asList(photoIdArray));
                photoRadioIcons[CameraSettings.getPhotoResolution()] =
                        R.drawable.settings_radio_on;
                submenuAdapter = new SubmenuAdapter(this, photoRadioIcons, photoOptions, submenuIds);
                break;

            case 4:
                // Self timer submenu
                submenuIds.addAll(Arrays.asList(selfTimerIdArray));
                selfTimerRadioIcons[CameraSettings.getSelfTimer()] = R.drawable.settings_radio_on;
                submenuAdapter = new SubmenuAdapter(this, selfTimerRadioIcons, selfTimerOptions, submenuIds);
                break;

            case 7:
                // Language submenu
                submenuIds.addAll(Arrays.asList(languageIdArray));
                languageRadioIcons[CameraSettings.getLanguage()] = R.drawable.settings_radio_on;
                submenuAdapter = new SubmenuAdapter(this, languageRadioIcons, languageOptions, submenuIds);
                break;
        }

        submenuListView.setAdapter(submenuAdapter);
        // The position parameter here is the tapped submenu row and hides the menu position passed
        // to showSubmenu.
        submenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // selectedSubOption takes the tapped row. selectedOption still holds the main-menu position
                // from the earlier menu tap.
                settingState.selectedSubOption = position;

                // Disallow MEMORY_CARD selection if there is no SD card
                if (settingState.selectedOption == 0
                        && settingState.selectedSubOption == 1
                        && !settingState.sdCardMounted) {
                    // Only logged: the radio icons, the stored location and the open submenu all
                    // stay as they were.
                    logMessage("MEMORY_CARD is disable", 3);
                } else {
                    // highlightRadio updates the rows on screen immediately; onOptionChanged then
                    // updates the icon arrays and the stored value, and for most submenus hides
                    // the submenu.
                    submenuAdapter.highlightRadio(position, view, parent);
                    onOptionChanged();
                }
            }
        });
    }

    // About
    private void initAboutTitles()
    {
        // Two rows, matching the two ids in aboutIdArray; row 0 is the version-update entry and
        // row 1 the legal information entry.
        aboutItems = new ArrayList<String>();
        aboutItems.add(getResources().getString(R.string.version_update));
        aboutItems.add(getResources().getString(R.string.legal_information));
    }

    private void initAboutIcons()
    {
        aboutIcons =
                new int[] {R.drawable.settings_arrow, R.drawable.settings_arrow};
    }

    /**
     * Rebuilds the about list and its listener on each call; the version text becomes "v" followed
     * by the package version name, or just "v" if the lookup fails.
     */
    private void showAbout()
    {
        // Dynamically set UI elements
        initAboutIcons();

        // Initialize UI elements
        aboutTitle = findViewById(R.id.TV_ui_setting_about_title);
        aboutTitle.setText(getResources().getString(R.string.about));

        aboutListView = findViewById(R.id.LV_ui_setting_about);
        aboutBackButton = findViewById(R.id.IB_ui_setting_about_topBack);
        aboutBackButton.setOnClickListener(topBackClickListener);

        // Version info
        versionText = findViewById(R.id.TV_ui_setting_about_version);
        versionText.setText("v" + getVersionName());

        submenuIds = new ArrayList<Integer>();
        submenuIds.addAll(Arrays.asList(aboutIdArray));
        aboutAdapter = new AboutAdapter(this, aboutIcons, aboutItems, submenuIds);
        aboutListView.setAdapter(aboutAdapter);
        aboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                settingState.selectedOption = position;

                // selectedOption is overwritten with the about row here, so after this tap it no
                // longer holds a main-menu position. The message sent depends on network
                // connectivity.
                if (settingState.selectedOption == 0) {
                            // Sends one of two message ids to the application depending on whether
                            // a network is available.
                            if(NetworkUtil.isNetworkAvailable(UI_SettingMenuController.this)){
                            modeMain.sendUiMessage(new MessageBundle(9252));
                            }
                            else {
                                modeMain.sendUiMessage(new MessageBundle(9247));
                            }
                }
                else if (settingState.selectedOption == 1) {       // legal information page
                    // The legal page opens over the about page and is scrolled to the top each
                    // time, so a page left scrolled earlier starts again from its beginning.
                    legalLayout.setVisibility(View.VISIBLE);
                    legalWebView.scrollTo(0, 0);
                }
            }
        });
    }

    /**
     * The string resource is passed to loadUrl once during setup; the page is then only shown or
     * hidden, never reloaded.
     */
    private void initLegalWebView()
    {
        legalWebView = findViewById(R.id.WV_ui_setting_legalInformation_content);
        legalWebView.loadUrl(getString(R.string.legal_information_content));
        legalWebView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Must run before onBackPressed can be used, since that method checks webContainer first. The
     * stored agreement and privacy toggles are reset to 0, which matches the "on" icons
     * initMenuIcons gives rows 12 and 13.
     */
    private void initWebView()
    {
        webContainer = findViewById(R.id.LL_ui_setting_webView);
        webBackButton = findViewById(R.id.IB_ui_setting_webView_topBack);
        webBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWebView();
            }
        });
        webTitle = findViewById(R.id.TV_ui_setting_webView_title);
        webView = findViewById(R.id.WV_ui_setting_webView_content);
        hideWebView();

        // Reset both terms toggles
        CameraSettings.setUserAgreementToggle(0);
        CameraSettings.setPrivacyPolicyToggle(0);
    }

    /**
     * Loading about:blank replaces the previous page, and clearCache(true) also removes the cached
     * files on disk.
     */
    public void hideWebView()
    {
        webContainer.setVisibility(View.INVISIBLE);
        webView.loadUrl("about:blank");
        webView.clearCache(true);
    }

    /**
     * Reached from the underlined title of row 13 in getView; the title, URL and visibility are
     * set together so the overlay never shows a stale heading.
     */
    private void showPrivacyPolicy()
    {
        webTitle.setText(getResources().getString(R.string.privacy_policy));
        webView.loadUrl(getResources()
                .getString(R.string.privacy_policy_url));
        webView.setVerticalScrollBarEnabled(false);
        webContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the underlined title of row 12 in getView, the row at getCount() - 2.
     */
    private void showUserAgreement()
    {
        webTitle.setText(getResources().getString(R.string.user_agreement));
        webView.loadUrl(getResources()
                .getString(R.string.user_agreement_url));
        webView.setVerticalScrollBarEnabled(false);
        webContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the versionName of this app's own package, or "" when PackageManager reports
     * NameNotFoundException.
     */
    private String getVersionName()
    {
        String version = "";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * With fourteen titles, size - 2 is position 12 (user agreement) and size - 1 is position 13
     * (privacy policy). Each is set back to the "on" icon through the adapter and in menuIcons,
     * and its stored toggle is set to 0, before one redraw.
     */
    protected void resetToggles()
    {
        menuAdapter.setToggleIcon(menuTitles.size() - 2, 0);
        menuIcons[menuTitles.size() - 2] = R.drawable.settings_toggle_on;
        CameraSettings.setUserAgreementToggle(0);

        menuAdapter.setToggleIcon(menuTitles.size() - 1, 0);
        menuIcons[menuTitles.size() - 1] = R.drawable.settings_toggle_on;
        CameraSettings.setPrivacyPolicyToggle(0);
        menuAdapter.refreshView();
    }

    /**
     * Every entry is tagged with this class name.
     */
    private void logMessage(String msg, int level)
    {
        Logger.log("UI_SettingMenuController", msg, level);
    }

    /**
     * Wraps the id in a MessageBundle and forwards it with the delay to the application; without
     * modeMain the message is dropped and logged with its id.
     */
    @Override
    public void sendUiMessage(int msgId, long delayMs)
    {
        if (modeMain != null) {
            modeMain.sendUiMessageEx(new MessageBundle(msgId), delayMs);
        } else {
            logMessage("SendUiMsg error!! Msg=" + msgId, 0);
        }
    }

    /**
     * Forwards an existing bundle unchanged; the failure log reads the id from the bundle's
     * wrapped Message.
     */
    @Override
    public void sendUiMessageEx(MessageBundle msgEx, long delayMs)
    {
        if (modeMain != null) {
            modeMain.sendUiMessageEx(msgEx, delayMs);
        } else {
            logMessage("SendUiMsg error!! MsgEx=" + msgEx.getMessage().what, 0);
        }
    }

    /**
     * Forwards the id and delay to the application unchanged; without modeMain it is dropped and
     * only logged.
     */
    @Override
    public void sendAidMessage(int msgId, long delayMs)
    {
        if (modeMain != null) {
            modeMain.sendAidMessage(msgId, delayMs);
        } else {
            logMessage("UI_SendAidMsg error!!", 0);
        }
    }

    /**
     * True only when activityMode equals 2.
     */
    @Override
    public boolean isLandscape()
    {
        return (activityMode == 2) ? true : false;
    }

    /**
     * Ignored while busy (settingState.busy, set by showBusy). The checks run in order: the web
     * container first, then the main menu, then legal before submenu and about, because legal sits
     * over about. The watermark page is checked last.
     */
    @Override
    public void onBackPressed()
    {
        if (!settingState.busy) {
            if (webContainer.isShown()) {
                hideWebView();
            } else if (menuLayout.isShown()) {
                // Back on the main list sends the same message, 8448, as the top back button.
                modeMain.sendUiMessage(new MessageBundle(8448));
            } else if (legalLayout.isShown()){
                // Legal returns to the about page it covers, not to the main list.
                legalLayout.setVisibility(View.INVISIBLE);
                aboutLayout.setVisibility(View.VISIBLE);
                submenuLayout.setVisibility(View.INVISIBLE);
                menuLayout.setVisibility(View.INVISIBLE);
            }

            else if (submenuLayout.isShown()) {
                submenuLayout.setVisibility(View.INVISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
            } else if (aboutLayout.isShown()) {
                // Go back to menuLayout
                aboutLayout.setVisibility(View.INVISIBLE);
                submenuLayout.setVisibility(View.INVISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
            }
            else if (watermarkSampleLayout.isShown()) {
                // Go back to menuLayout
                aboutLayout.setVisibility(View.INVISIBLE);
                submenuLayout.setVisibility(View.INVISIBLE);
                showWatermarkSample(false);
                menuLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs the id in hex, for example 9220 as 0x2404; no ids are handled beyond the log.
     */
    @Override
    public void handleAidMessage(Message msg){
        logMessage("AidServer_Handler:0x" + Integer.toHexString(msg.what), 3);

        switch (msg.what) {

            default:
                break;
        }
    }

    /**
     * Each put is followed by apply, which queues that single write asynchronously. The keys must
     * match loadSettings exactly, including the key "getSelfTimer" for the self-timer value.
     */
    protected void saveSettings()
    {
        SharedPreferences.Editor mSharedPrefEditor;
        mSharedPrefEditor = PrefsProvider.getEditor(modeMain);
        mSharedPrefEditor.putInt("storeLocation",
                CameraSettings.getStoreLocation()).apply();
        mSharedPrefEditor.putInt("videoResolution",
                CameraSettings.getVideoResolution()).apply();
        mSharedPrefEditor.putInt("photoResolution",
                CameraSettings.getPhotoResolution()).apply();
        mSharedPrefEditor.putInt("liveViewMode",
                CameraSettings.getLiveViewMode()).apply();
        mSharedPrefEditor.putInt("recordingTime",
                CameraSettings.getRecordingTime()).apply();
        mSharedPrefEditor.putInt("getSelfTimer",
                CameraSettings.getSelfTimer()).apply();
        mSharedPrefEditor.putInt("pipView",
                CameraSettings.getPipView()).apply();
        mSharedPrefEditor.putInt("shutterSound",
                CameraSettings.getShutterSound()).apply();

        mSharedPrefEditor.putInt("waterMark",
                CameraSettings.getWaterMark()).apply();

        // store timelapse status
        mSharedPrefEditor.putInt("timelapse",
                CameraSettings.getTimelapse()).apply();

        mSharedPrefEditor.putInt("language",
                CameraSettings.getLanguage()).apply();
    }

    /**
     * Every key defaults to 0 except waterMark, which defaults to 1. A stored memory-card location
     * falls back to device storage when getSdCardPath finds no card path.
     */
    private void loadSettings()    // restore settings from shared preferences or defaults
    {
        CameraSettings.setStoreLocation(PrefsProvider.getPreferences(modeMain)
                .getInt("storeLocation", 0));
        CameraSettings.setVideoResolution(PrefsProvider.getPreferences(modeMain)
                .getInt("videoResolution", 0));
        CameraSettings.setPhotoResolution(PrefsProvider.getPreferences(modeMain)
                .getInt("photoResolution", 0));
        CameraSettings.setLiveViewMode(PrefsProvider.getPreferences(modeMain)
                .getInt("liveViewMode", 0));
        CameraSettings.setRecordingTime(PrefsProvider.getPreferences(modeMain)
                .getInt("recordingTime", 0));
        CameraSettings.setSelfTimer(PrefsProvider.getPreferences(modeMain)
                .getInt("getSelfTimer", 0));
        CameraSettings.setPipView(PrefsProvider.getPreferences(modeMain)
                .getInt("pipView", 0));
        CameraSettings.setShutterSound(PrefsProvider.getPreferences(modeMain)
                .getInt("shutterSound", 0));
        CameraSettings.setWaterMark(PrefsProvider.getPreferences(modeMain)
                .getInt("waterMark", 1));     //On

        CameraSettings.setLanguage(PrefsProvider.getPreferences(modeMain)
                .getInt("language", 0));

        CameraSettings.setTimelapse(PrefsProvider.getPreferences(modeMain)
                .getInt("timelapse", 0));

        // Check if Default storage is set to SD card but SD card is unavailable
        if (CameraSettings.getStoreLocation() == 1 && getSdCardPath() == null) {
            CameraSettings.setStoreLocation(0);
        }
    }


    /**
     * Sets the busy flag that onBackPressed checks. The drawable is set on every
     * call so that getDrawable returns it for the cast. The cast throws ClassCastException if
     * anim_system_busy is not an animation drawable.
     */
    protected void showBusy(boolean show){
        busyIcon.setImageResource(R.drawable.anim_system_busy);
        if (show){
            settingState.busy = true;
            busyLayout.setVisibility(View.VISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).start();
        }
        else{
            settingState.busy = false;
            busyLayout.setVisibility(View.INVISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).stop();
        }
    }

    /**
     * The layout starts hidden; showBusy shows it and starts the animation.
     */
    private void initBusyView(){
        //---init busy view
        busyLayout = findViewById(R.id.LL_ui_Setting_BusyLayout);
        busyIcon = findViewById(R.id.IV_ui_Setting_BusyIcon);
        busyText = findViewById(R.id.TV_ui_Setting_BusyText);
        busyText.setText(getResources().getString(R.string.reset_all_busy_string));
        busyLayout.setVisibility(View.INVISIBLE);

        busyLayout.setOnTouchListener(new View.OnTouchListener() {  // consume all touches while busy
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return  true;                                       // the busy layout blocks all click listeners below it
            }
        });
     }


    /**
     * Only languages 0, 1 and 2 change the image here; any other language leaves the button as it
     * is, unlike resetLogoButtons, which uses the tc image for them.
     */
    private  void updateNoneLogoButton() {
       if(logoNoneButton != null) switch (CameraSettings.getLanguage()) {
            case 0: // Simplified Chinese
                logoNoneButton.setImageResource(R.drawable.settings_logo_0_sc);
                break;
           case 1: // Traditional Chinese
               logoNoneButton.setImageResource(R.drawable.settings_logo_0_tc);
               break;
            case 2: // English
                logoNoneButton.setImageResource(R.drawable.settings_logo_0_eng);
                break;
            default:
                break;
        }
    }


    /**
     * The sample image is loaded only while the page is shown and set back to resource 0 when it
     * is hidden.
     */
    protected void showWatermarkSample(boolean show){
        if (show){
            watermarkSampleLayout.setVisibility(View.VISIBLE);
            watermarkSampleImage.setImageResource(R.drawable.setting_logo_sample);
        }
        else{
            watermarkSampleLayout.setVisibility(View.INVISIBLE);
            watermarkSampleImage.setImageResource(0);
        }
    }

    /**
     * The update order matters: updateNoneLogoButton and updateLogoImage prepare the images,
     * resetLogoButtons clears every cursor, and updateLogoSelection then marks and scrolls to the
     * stored logo. The button and layout lists are filled in watermark-value order.
     */
    private  void initWatermarkView()
    {
        //---init sample watermark layout
        watermarkSampleLayout = findViewById(R.id.LL_ui_Setting_Watermark_SampleLayout);
        logoScroller = findViewById(R.id.HSV_WatermarkSlider);
        logoScroller.setSmoothScrollingEnabled(true);

        logoNoneLayout = findViewById(R.id.LL_Logo_None_Button_Layout);
        logo1Layout = findViewById(R.id.LL_IB_Logo_1_Button_Layout);
        logo2Layout = findViewById(R.id.LL_IB_Logo_2_Button_Layout);
        logo3Layout = findViewById(R.id.LL_IB_Logo_3_Button_Layout);
        logo4Layout = findViewById(R.id.LL_IB_Logo_4_Button_Layout);

        //---init buttons on watermarkSampleLayout
        watermarkBackButton = findViewById(R.id.IB_ui_setting_watermark_topBack) ;
        watermarkTitle = findViewById(R.id.TV_ui_setting_watermark_title);

        logoNoneButton = findViewById(R.id.IB_Logo_None) ;

        watermarkCheckIcon = findViewById(R.id.IV_WaterMark) ;
        logo1Button = findViewById(R.id.IB_Logo_1) ;
        logo2Button = findViewById(R.id.IB_Logo_2) ;
        logo3Button = findViewById(R.id.IB_Logo_3) ;
        logo4Button = findViewById(R.id.IB_Logo_4) ;

        watermarkSampleImage =findViewById(R.id.IV_ui_setting_watermark_sample) ;

        updateNoneLogoButton();
        updateLogoImage(watermarkCheckIcon);
        resetLogoButtons();          //update
        updateLogoSelection();      // show the current logo selection

        //---update logo button, layout array
        logoButtons.add(logoNoneButton);
        logoButtons.add(logo1Button);
        logoButtons.add(logo2Button);
        logoButtons.add(logo3Button);
        logoButtons.add(logo4Button);

        logoLayouts.add(logoNoneLayout);
        logoLayouts.add(logo1Layout);
        logoLayouts.add(logo2Layout);
        logoLayouts.add(logo3Layout);
        logoLayouts.add(logo4Layout);

        for(int i=0; i<logoButtons.size(); i++){
            //assign onclicklistener
            logoButtons.get(i).setOnClickListener(logoClickListener);
        }
        // The page starts hidden; the main menu's watermark row opens it with a slide.
        showWatermarkSample(false);
        watermarkCheckIcon.setVisibility(View.VISIBLE );
        watermarkTitle.setText(getResources().getString(R.string.water_mark));
        watermarkBackButton.setOnClickListener(topBackClickListener);
    }

    /**
     * Clears the row backgrounds, resets every logo image, marks the tapped logo with its cursor
     * drawable, then stores both the index and its converted value. For example, tapping IB_Logo_2
     * stores 2 and shows the check icon with settings_logo_2. The "none" logo hides the check icon
     * instead.
     */
    private View.OnClickListener logoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            //reset logo color

            for(int i=0; i<logoButtons.size(); i++){
                logoLayouts.get(i).setBackgroundColor(0xff171717 );
                logoLayouts.get(i).setBackgroundResource(0);
            }

            // The watermark icon of row 3 in the main list, so the menu shows the new logo without
            // rebuilding the list.
            ImageView menuIcon = findViewById(R.id.setting_menu3_list_icon1); // update main menu icon

            switch (v.getId()) {

                case R.id.IB_Logo_None:

                    resetLogoButtons();

                    if ( CameraSettings.getLanguage() ==0){ // Simplified Chinese
                        logoNoneButton.setImageResource(R.drawable.settings_logo_0_sc_cursor);
                    }
                    else if ( CameraSettings.getLanguage() ==2){ // English
                        logoNoneButton.setImageResource(R.drawable.settings_logo_0_eng_cursor);
                    }
                    else{ // Traditional Chinese and other languages
                        logoNoneButton.setImageResource(R.drawable.settings_logo_0_tc_cursor);
                    }
                    watermarkCheckIcon.setVisibility(View.INVISIBLE);
                    CameraSettings.setWaterMark(0);
                    CameraSettings.setWaterMarkValue(ValueConverter.toWaterMark(0));

                    break;
                case R.id.IB_Logo_1:

                    resetLogoButtons();
                    logo1Button.setImageResource(R.drawable.settings_logo_1_cursor);
                    watermarkCheckIcon.setVisibility(View.VISIBLE);
                    CameraSettings.setWaterMark(1);
                    CameraSettings.setWaterMarkValue(ValueConverter.toWaterMark(1));
                    break;
                case R.id.IB_Logo_2:
                    resetLogoButtons();
                    logo2Button.setImageResource(R.drawable.settings_logo_2_cursor);
                    watermarkCheckIcon.setVisibility(View.VISIBLE);
                    CameraSettings.setWaterMark(2);
                    CameraSettings.setWaterMarkValue(ValueConverter.toWaterMark(2));
                    break;
                case R.id.IB_Logo_3:
                    resetLogoButtons();
                    logo3Button.setImageResource(R.drawable.settings_logo_3_cursor);
                    watermarkCheckIcon.setVisibility(View.VISIBLE);
                    CameraSettings.setWaterMark(3);
                    CameraSettings.setWaterMarkValue(ValueConverter.toWaterMark(3));
                    break;
                case R.id.IB_Logo_4:
                    resetLogoButtons();
                    logo4Button.setImageResource(R.drawable.settings_logo_4_cursor);
                    watermarkCheckIcon.setVisibility(View.VISIBLE);
                    CameraSettings.setWaterMark(4);
                    CameraSettings.setWaterMarkValue(ValueConverter.toWaterMark(4));
                    break;
            }

            // Both images are redrawn from the value just stored, so they always agree with
            // CameraSettings.
            updateLogoImage(watermarkCheckIcon);
            updateLogoImage(menuIcon);
        }
    };

    /**
     * One listener serves all five top back buttons and tells them apart by view id; each case
     * restores the layer that the matching page covers.
     */
    private View.OnClickListener topBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.IB_ui_setting_menu_topBack:
                    modeMain.sendUiMessage(new MessageBundle(8448));
                    break;
                case R.id.IB_ui_setting_submenu_topBack:
                    menuLayout.setVisibility(View.VISIBLE);
                    submenuLayout.setVisibility(View.INVISIBLE);
                    break;
                case R.id.IB_ui_setting_about_topBack:
                    menuLayout.setVisibility(View.VISIBLE);
                    aboutLayout.setVisibility(View.INVISIBLE);
                    break;
                case R.id.IB_ui_setting_legal_topBack:
                    menuLayout.setVisibility(View.INVISIBLE);
                    submenuLayout.setVisibility(View.INVISIBLE);
                    aboutLayout.setVisibility(View.VISIBLE);
                    legalLayout.setVisibility(View.INVISIBLE);
                    break;
                case R.id.IB_ui_setting_watermark_topBack:  //watermark return
                    showWatermarkSample(false);
                    menuLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Persists the language, applies the locale, then recreates the activity so every string is
     * reloaded. Callers set CameraSettings' language first, so the saveSettings call in onPause
     * during the recreate writes the same value.
     */
    private void applyLanguage(int idx)
    {
        SharedPreferences.Editor mSharedPrefEditor;
        mSharedPrefEditor = PrefsProvider.getEditor(modeMain);
        mSharedPrefEditor.putInt("language", idx).apply();
        mSharedPrefEditor.commit();

        Logger.applyLocale(idx);
        recreate();
    }

    /**
     * The order matters: settingState and loadSettings must be ready before setupMenu reads them.
     * setupMenu must build menuValues before resetStorageSelection writes into it. initWebView
     * must run before onBackPressed checks webContainer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        logMessage("onCreate", 3);

        // Set app-wide context
        modeMain = (UI_ModeMain) getApplication();
        // Called before anything reads the application's state in this method.
        modeMain.initSettingMode();

        appContext = this;

        // Measure screen dimensions
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // layout file
        setContentView(R.layout.ui_setting_menu);

        // For switch cases
        initIntArrays();

        // Message handler
        messageHandler = new SettingMessageHandler(this);

        // Shared with the application object; selections, busy, sdCardMounted and updateAvailable
        // are all read and written through this reference.
        settingState = modeMain.appState.displaySettings;

        // Register this activity with the application
        modeMain.setMode(2064, this);

        applyOrientation();
        // Loading happens before setupMenu so that refreshOptionValues and initMenuIcons see the
        // stored values instead of the defaults.
        loadSettings();
        initSubmenuLayouts();
        setupMenu();
        initBusyView();
        initWatermarkView();

        // Update the SD Card path
        modeMain.appState.sdCardPath = getSdCardPath();
        // The path is null when getSdCardPath finds no removable storage, and the log then shows
        // "null".
        logMessage("onCreate szSdCardPath = "
                + modeMain.appState.sdCardPath, 1);

        // Check if SD card is mounted
        if (modeMain.appState.sdCardPath != null) {
            // The submenu's memory-card row and the storage check in the submenu listener both
            // read this flag.
            settingState.sdCardMounted = true;
        } else {
            // Without a card, the stored location and the menu subtitle are forced back to device
            // storage.
            settingState.sdCardMounted = false;
            resetStorageSelection();
        }

        // Register for media card events
        IntentFilter mediaFilter = new IntentFilter();
        // The media actions carry a file: URI, which is why the "file" data scheme is added; a
        // filter without it would not match these broadcasts.
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, mediaFilter);

        // Open the about page if requested
        if (modeMain.appState.displaySettings.landscape) {
            // The landscape flag acts as a one-time request to open the about page directly;
            // clearing it means the next creation starts at the main list.
            openAboutFromIntent();
            modeMain.appState.displaySettings.landscape = false;
        }
        initProtectLayout();        // blocks input while animations run

        initWebView();
    }

    /**
     * Shows the about page without the slide animation or the protect layer.
     */
    private void openAboutFromIntent()
    {
        showAbout();
        menuLayout.setVisibility(View.INVISIBLE);
        aboutLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Does not redraw; callers refresh the menu adapter when the list is already on screen.
     */
    private void resetStorageSelection()
    {
        CameraSettings.setStoreLocation(0);
        menuValues[0] = storageOptions.get(0);
    }

    /**
     * Only reverse portrait is kept as requested; every other stored orientation, landscape
     * included, is mapped to portrait.
     */
    private void applyOrientation()
    {
        config = modeMain.appState.controller;

        // Reverse portrait is kept; every other value selects portrait.
        if (modeMain.appState.controller.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if(modeMain.appState.controller.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Looks up the three layered pages and wires the legal back button; the submenu and about back
     * buttons are wired later, when their pages are first built.
     */
    public void initSubmenuLayouts()
    {
        submenuLayout = findViewById(R.id.LL_ui_setting_submenu);
        aboutLayout = findViewById(R.id.LL_ui_setting_about);
        legalLayout = findViewById(R.id.LL_ui_setting_legalInformation);

        legalBackButton = findViewById(R.id.IB_ui_setting_legal_topBack);
        legalBackButton.setOnClickListener(topBackClickListener);
    }



    /**
     * Returning true consumes every touch, so nothing beneath the overlay receives input while it
     * is visible.
     */
    private void initProtectLayout() {
        protectLayout = findViewById(R.id.LL_ui_Setting_protect_layout);
        protectLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    return true;
            }
        });
    }

    /**
     * Uses INVISIBLE rather than GONE, so the overlay keeps its place in the layout.
     */
    private void setProtectLayerVisible(boolean visable) {
        if (visable) {
            protectLayout.setVisibility(View.VISIBLE);
        } else {
            protectLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reports the resume to the application as message 12034, tagged with mode 2048.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Send a resume command to the main handler
        MessageBundle msgBundle = new MessageBundle(12034);
        msgBundle.putInt("mode", 2048);
        sendUiMessageEx(msgBundle, 0);
    }

    /**
     * Settings are saved before the pause message is sent, so the file already holds the current
     * values when the application handles it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current settings
        saveSettings();

        // Send a pause command to the main handler
        MessageBundle msgBundle = new MessageBundle(12035);
        msgBundle.putInt("mode", 2048);
        sendUiMessageEx(msgBundle, 0);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Send a stop command to the main handler
        MessageBundle msgBundle = new MessageBundle(12036);
        msgBundle.putInt("mode", 2048);
        sendUiMessageEx(msgBundle, 0);
    }

    /**
     * Unregisters the receiver that onCreate registered; the destroy message 12037 is sent first.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Send a destroy command to the main handler
        MessageBundle msgBundle = new MessageBundle(12037);
        msgBundle.putInt("mode", 2048);
        sendUiMessageEx(msgBundle, 0);

        unregisterReceiver(mediaReceiver);
    }

    /**
     * Every message is passed to the SettingMessageHandler created in onCreate.
     */
    @Override
    public void handleMessage(Message msg)
    {
        messageHandler.dispatch(msg);
    }

    /**
     * selectedOption holds the main-menu position and selectedSubOption the chosen submenu row, or 0 or 1 for
     * a toggle. Each case updates CameraSettings, the subtitle in menuValues and the radio icon
     * array. Cases with a submenu also close it.
     */
    protected void onOptionChanged()
    {
        logMessage("nSelectOption: " + settingState.selectedOption
                + "  lSubSelectOption: " + settingState.selectedSubOption, 3);

        // Reads the menu position left by the last main-menu tap; a tap on the about list
        // overwrites this value.
        switch (settingState.selectedOption) {
            case 0:
                menuValues[settingState.selectedOption] =
                        storageOptions.get(settingState.selectedSubOption);
                for (int i = 0; i < storageRadioIcons.length; i++) {
                    if (i == settingState.selectedSubOption) {
                        storageRadioIcons[i] = R.drawable.settings_radio_on;
                    } else {
                        storageRadioIcons[i] = R.drawable.settings_radio_off;
                    }
                }

                // Memory card is stored only when an SD path exists, and only then does the
                // submenu close and the folder picker open. Device storage (row 0) is always applied.
                if(settingState.selectedSubOption == 1) {    // If switching default storage to SD Card
                    if (getSdCardPath() != null) {  // If SD Card Exists
                        submenuLayout.setVisibility(View.INVISIBLE);
                        menuLayout.setVisibility(View.VISIBLE);
                        CameraSettings.setStoreLocation(settingState.selectedSubOption);
                        openStorageTreePicker();
                    }
                }

                else{   // Switching to device memory
                    submenuLayout.setVisibility(View.INVISIBLE);
                    menuLayout.setVisibility(View.VISIBLE);
                    CameraSettings.setStoreLocation(settingState.selectedSubOption);
                }
                break;
            case 1: // Video resolution
                // Stores both the index and its converted value; for example, index 1 selects the
                // second entry of videoOptions as the new subtitle.
                CameraSettings.setVideoResolution(settingState.selectedSubOption);
                // Store the converted resolution value
                CameraSettings.setVideoResolutionValue(ValueConverter.toVideoResolution(settingState.selectedSubOption));
                menuValues[settingState.selectedOption] = videoOptions.get(settingState.selectedSubOption);
                // Keeps the radio array in step with the choice, so the submenu shows the same
                // selection when it is redrawn or reopened.
                for (int i = 0; i < videoRadioIcons.length; i++) {
                    if (i == settingState.selectedSubOption) {
                        videoRadioIcons[i] = R.drawable.settings_radio_on;
                    } else {
                        videoRadioIcons[i] = R.drawable.settings_radio_off;
                    }
                }
                submenuLayout.setVisibility(View.INVISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                break;


            case 2:
                // Photo resolution
                CameraSettings.setPhotoResolution(settingState.selectedSubOption);
                // Store the converted resolution value
                CameraSettings.setPhotoResolutionValue(ValueConverter.toPhotoResolution(settingState.selectedSubOption));
                menuValues[settingState.selectedOption] = photoOptions.get(settingState.selectedSubOption);
                for (int i = 0; i < photoRadioIcons.length; i++) {
                    if (i == settingState.selectedSubOption) {
                        photoRadioIcons[i] = R.drawable.settings_radio_on;
                    } else {
                        photoRadioIcons[i] = R.drawable.settings_radio_off;
                    }
                }
                submenuLayout.setVisibility(View.INVISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                break;

            case 4:
                // 自拍延遲
                CameraSettings.setSelfTimer(settingState.selectedSubOption);

                menuValues[settingState.selectedOption] = selfTimerOptions.get(settingState.selectedSubOption);
                for (int i = 0; i < selfTimerRadioIcons.length; i++) {
                    if (i == settingState.selectedSubOption) {
                        selfTimerRadioIcons[i] = R.drawable.settings_radio_on;
                    } else {
                        selfTimerRadioIcons[i] = R.drawable.settings_radio_off;
                    }
                }
                submenuLayout.setVisibility(View.INVISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                break;
            // Toggle rows have no submenu, so nothing is hidden here; the 0 or 1 picks the "on" or
            // "off" subtitle from pipOptions.
            case 5:
                // Preview mode
                CameraSettings.setPipView(settingState.selectedSubOption);
                menuValues[settingState.selectedOption] = pipOptions.get(settingState.selectedSubOption);
                break;

            // Like PIP, but a converted shutter value is stored as well as the index.
            case 6:
                // 快门声音
                CameraSettings.setShutterSound(settingState.selectedSubOption);
                CameraSettings.setShutterSoundValue(ValueConverter.toShutterSound(settingState.selectedSubOption));
                menuValues[settingState.selectedOption] = shutterOptions.get(settingState.selectedSubOption);
                break;

            // applyLanguage runs last because it recreates the activity; the steps before it only
            // affect the instance being replaced.
            case 7:
                // Language
                CameraSettings.setLanguage(settingState.selectedSubOption);
                menuValues[settingState.selectedOption] = languageOptions.get(settingState.selectedSubOption);
                for (int i = 0; i < languageRadioIcons.length; i++) {
                    if (i == settingState.selectedSubOption) {
                        languageRadioIcons[i] = R.drawable.settings_radio_on;
                    } else {
                        languageRadioIcons[i] = R.drawable.settings_radio_off;
                    }
                }
                submenuLayout.setVisibility(View.INVISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                applyLanguage(settingState.selectedSubOption);
                break;
        }

        // submenuAdapter is null until a submenu has been opened at least once.
        menuAdapter.refreshView();
        if (submenuAdapter != null) {
            submenuAdapter.refreshView();
        }
    }

    /**
     * Allocates one slot per title; positions 8 to 10 get empty strings, and 3 and 11 to 13 stay
     * null because their rows never read a subtitle. A stored index outside its option list makes
     * the matching get throw IndexOutOfBoundsException.
     */
    public void refreshOptionValues()
    {
        menuValues = new String[menuTitles.size()];

        menuValues[0] = storageOptions.get(CameraSettings.getStoreLocation());
        menuValues[1] = videoOptions.get(CameraSettings.getVideoResolution());
        menuValues[2] = photoOptions.get(CameraSettings.getPhotoResolution());
        menuValues[4] = selfTimerOptions.get(CameraSettings.getSelfTimer());
        menuValues[5] = pipOptions.get(CameraSettings.getPipView());
        menuValues[6] = shutterOptions.get(CameraSettings.getShutterSound());
        menuValues[7] = languageOptions.get(CameraSettings.getLanguage());
        menuValues[8] = "";
        menuValues[9] = "";
        menuValues[10]= "";
    }

    /**
     * The defaults match the loadSettings fallbacks (all 0, watermark 1), plus three extra fields.
     * The language comes from the system setting. applyLanguage recreates the activity, and the
     * saveSettings call in that recreate's onPause persists these reset values.
     */
    public void resetAllSettings()
    {
        CameraSettings.setStoreLocation(0);
        CameraSettings.setVideoResolution(0);
        CameraSettings.setPhotoResolution(0);
        CameraSettings.setLiveViewMode(0);
        CameraSettings.setRecordingTime(0);
        CameraSettings.setSelfTimer(0);
        CameraSettings.setPipView(0);
        CameraSettings.setShutterSound(0);
        CameraSettings.setWaterMark(1);
        CameraSettings.setLevelSetting(6);
        CameraSettings.setModeSetting(0);
        CameraSettings.setStateSetting(0);
        CameraSettings.setTimelapse(0);

        // 初始化语言
        int locale = modeMain.getSystemLanguage();
        CameraSettings.setLanguage(locale);
        applyLanguage(locale);
    }

    /**
     * Leaves the main list alone when the submenu is not on screen.
     */
    protected void hideSubmenuIfShown(){
        if (submenuLayout.isShown()){
            submenuLayout.setVisibility(View.INVISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the adapter's flag; settingState.showTimer, which gates the taps, keeps its
     * value.
     */
    protected void refreshMenuAdapter(boolean state){
        menuAdapter.setDimmed(state);
        menuAdapter.refreshView();
    }

    /**
     * Request code 42 must match the check in onActivityResult. The picker result is handled only
     * there and is not written to CameraSettings.
     */
    protected void openStorageTreePicker()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 42);
    }

    /**
     * The memory card folder chosen in the picker stays writable for the app after a restart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Takes the persistable permission using only the read and write bits present in the
        // returned flags.
        if (requestCode == 42 && resultCode == RESULT_OK && data != null) {
            getContentResolver().takePersistableUriPermission(data.getData(),
                    data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    /**
     * Returns the first app storage directory whose part before "/Android/" is not the primary
     * emulated storage. For example, "/storage/1A2B-3C4D/Android/data/app/files" gives
     * "/storage/1A2B-3C4D". It returns null when every entry is null or primary.
     */
    protected String getSdCardPath()
    {
        String sdCardPath = null;

        File[] paths = getExternalFilesDirs(null);
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null &&
                    !paths[i].getPath().split("/Android/")[0].equals("/storage/emulated/0")) {

                sdCardPath = paths[i].getPath().split("/Android/")[0];

                break;
            }
        }

        return sdCardPath;
    }

    /**
     * Registered in onCreate for mount, removal, bad removal and eject, and unregistered in
     * onDestroy.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    logMessage("SD card mounted", 1);
                    settingState.sdCardMounted = true;
                    // On a mount, the application's card path is updated only when a path is
                    // actually found.
                    if (getSdCardPath() != null) {
                        modeMain.appState.sdCardPath = getSdCardPath();
                    }

                    // Redraws the storage submenu only when it is the page on screen, so the
                    // memory-card row color follows the new mounted state.
                    if (submenuLayout.isShown()) {
                        if (settingState.selectedOption == 0) {
                            submenuAdapter.refreshView();
                        }
                    }

                    break;

                // Removal only updates the flags; the stored location is reset in the eject case.
                case Intent.ACTION_MEDIA_REMOVED:
                case Intent.ACTION_MEDIA_BAD_REMOVAL:
                    logMessage("SD card remove: " + intent.getAction(), 1);
                    settingState.sdCardMounted = false;
                    modeMain.appState.sdCardRemoved = true;

                    break;

                // On eject the user sees a 2000 ms toast, the location falls back to device
                // storage, and an open storage submenu moves its radio to row 0.
                case Intent.ACTION_MEDIA_EJECT:
                    logMessage("SD card eject", 1);
                    settingState.sdCardMounted = false;
                    // Display toast
                    new ToastHelper(UI_SettingMenuController.this, true,
                            getResources().getString(R.string.sdcard_removed),  2000);

                    resetStorageSelection();
                    if (submenuLayout.isShown()) {
                        if (settingState.selectedOption == 0) {
                            storageRadioIcons[0] = R.drawable.settings_radio_on;
                            storageRadioIcons[1] = R.drawable.settings_radio_off;
                            submenuAdapter.refreshView();
                        }
                    }

                    menuAdapter.refreshView();
                    break;
            }
        }
    };

    /**
     * Inflates a new row view for every getView call and chooses among four layouts by position
     * and menuVisibleFlags.
     */
    protected class MenuAdapter extends BaseAdapter
    {
        private List<String> texts;
        private int[] icon;
        private List<Integer> listitems;
        /**
         * While true, getView skips every text color change and keeps the layouts' own colors.
         */
        private boolean dimmed;
        private boolean[] enableFlags;

        public MenuAdapter(Context context, int[] resIcon, List<String> texts,
                           String[] toggleText, List<Integer> listitems, boolean dimmed)
        {
            this.texts = texts;
            this.icon = resIcon;
            this.listitems = listitems;
            this.dimmed = dimmed;
            enableFlags = new boolean[texts.size()];
            for (int i = 0; i < texts.size(); i++) {
                enableFlags[i] = true;
            }
        }

        public void setDimmed(boolean dimmed) {
            this.dimmed = dimmed;
        }

        public void refreshView() {
            this.notifyDataSetChanged();
        }

        /**
         * A state of 1 selects the off icon; any other state selects the on icon.
         */
        public void setToggleIcon(int position, int state) {
            if (state == 1) {
                icon[position] = R.drawable.settings_toggle_off;
            } else {
                icon[position] = R.drawable.settings_toggle_on;
            }
        }

        @Override
        public int getCount()
        {
            return listitems.size();
        }

        /**
         * Looks the title up by row id; because the ids are 0 to 13, the id equals the position.
         */
        @Override
        public Object getItem(int position)
        {
            return texts.get((int) this.getItemId(position));
        }

        @Override
        public long getItemId(int position)
        {
            return listitems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;
            if (menuVisibleFlags[position]) {
                // The watermark row uses its own layout, whose left icon shows the current logo
                // through updateLogoImage.
                if (position == 3) // 浮水印
                {
                    // Set up UI elements
                    v =
                            LayoutInflater.from(getApplicationContext()).inflate(
                                    R.layout.setting_menu_3, null);
                    LinearLayout textLayout =
                            v.findViewById(R.id.LL_ui_setting_menu3_listview_text);
                    textLayout.getLayoutParams().height =
                            (screenHeight / rowDivisor);
                    LinearLayout iconLayout =
                            v.findViewById(R.id.LL_ui_setting_menu3_listview_icon);
                    iconLayout.getLayoutParams().height =
                            (screenHeight / rowDivisor);

                    TextView title = v.findViewById(R.id.text1);
                    title.setText(menuTitles.get(position));
                    ImageView menuIcon = v.findViewById(R.id.setting_menu3_list_icon1);
                    updateLogoImage(menuIcon);

                    ImageView toggleIcon = v.findViewById(R.id.setting_menu3_list_icon2);
                    toggleIcon.setImageResource(icon[position]);

                    if (!dimmed) {
                        if (menuDimmedFlags[position]) {
                            title.setTextColor(getResources().getColor(R.color.gray2B));
                        } else {
                            title.setTextColor(getResources()
                                    .getColor(R.color.grayC0));
                        }
                    }
                } else {
                    // Set up UI elements
                    v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.setting_menu, null);
                    LinearLayout textLayout = v.findViewById(R.id.LL_ui_setting_menu_listview_text);
                    textLayout.getLayoutParams().height = (screenHeight / rowDivisor);
                    LinearLayout iconLayout = v.findViewById(R.id.LL_ui_setting_menu_listview_icon);
                    iconLayout.getLayoutParams().height = (screenHeight / rowDivisor);

                    ImageView toggleIcon = v.findViewById(R.id.setting_menu_list_icon);
                    toggleIcon.setImageResource(icon[position]);

                    TextView title = v.findViewById(R.id.text1);
                    title.setText(menuTitles.get(position));
                    TextView subtitle = v.findViewById(R.id.text2);
                    subtitle.setText(menuValues[position]);

                    int langId = CameraSettings.getLanguage();
                    // Both sizes start from 13 and the current language id. The device-storage
                    // subtitle also passes a right margin and a max width of (int)(13 * 0.8) = 10.
                    subtitle.setTextSize(menuValues[position]
                            .equals(getResources().getString(R.string.device_storage)) ?
                            new DimensionBuilder(13).setRightMargin((int)(13 * 0.8)).setMaxWidth((int)(13 * 0.8)).getDimension(langId) :
                            new DimensionBuilder(13).getDimension(langId));
                    title.setTextSize(menuTitles.get(position)
                            .equals(getResources().getString(R.string.store_location)) ?
                            new DimensionBuilder(13).getDimension(langId) :
                            new DimensionBuilder(13).getDimension(langId));
                    if (!dimmed) {
                        if (menuDimmedFlags[position]) {
                            title.setTextColor(getResources()
                                    .getColor(R.color.gray2B));
                            subtitle.setTextColor(getResources()
                                    .getColor(R.color.gray88));
                        } else {
                            title.setTextColor(getResources()
                                    .getColor(R.color.grayC0));
                            subtitle.setTextColor(getResources()
                                    .getColor(R.color.grayC0));
                        }
                    }
                }
            } else {
                // Rows with a false visibility flag: 11 is a section header, 12 and 13 are the
                // underlined legal rows, and 5, 6, 8, 9 and 10 take the last branch.
                if (position == 11) // Section header
                {
                    v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.setting_menu_header_item, null);
                    LinearLayout headerLayout = v.findViewById(R.id.LL_ui_setting_menu_header);
                    // For example, a 1080-pixel-wide screen gives a 108-pixel header.
                    headerLayout.getLayoutParams().height = screenWidth / 10;

                    TextView headerText = v.findViewById(R.id.TV_ui_setting_menu_header_text);
                    headerText.setText(menuTitles.get(position));
                }
                else if (position == 12 || position == 13) // User agreement and privacy policy
                {
                    // Set up UI elements
                    v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.setting_menu_2, null);
                    LinearLayout textLayout = v.findViewById(R.id.LL_ui_setting_menu2_listview_text);
                    textLayout.getLayoutParams().height = (screenHeight / rowDivisor);
                    final LinearLayout iconLayout = v.findViewById(R.id.LL_ui_setting_menu2_listview_icon);
                    iconLayout.getLayoutParams().height = (screenHeight / rowDivisor);

                    // Add underline
                    final TextView title = v.findViewById(R.id.text1);
                    SpannableString content = new SpannableString(menuTitles.get(position));
                    content.setSpan(new UnderlineSpan(), 0, menuTitles.get(position).length(), 0);
                    title.setText(content);
                    title.setTextColor(getResources().getColor(R.color.blue, null));
                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With fourteen ids, getCount() - 2 is row 12, which opens the user
                            // agreement; row 13 opens the privacy policy.
                            if (position == getCount() - 2) {
                                showUserAgreement();
                            } else {
                                showPrivacyPolicy();
                            }
                        }
                    });

                    ImageView toggleIcon = v.findViewById(R.id.setting_menu_list_icon);
                    toggleIcon.setImageResource(icon[position]);
                    // The toggle flips before the warning dialog is built; the "no" and "yes"
                    // labels pair with ids 9254 and 9253 in the same order.
                    iconLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleOption(position);

                            DialogHelper.dismissFor(UI_SettingMenuController.this);

                            DialogHelper.buildTwoButtonDialog(UI_SettingMenuController.this,
                                    true,
                                    264,
                                    true,
                                    false,
                                    getResources().getString(R.string.warning),
                                    getResources().getString(R.string.declaration_terms_off_waring_content),
                                    //-------content of the buttons-------
                                    new String[]{
                                            getResources().getString(R.string.no),
                                            getResources().getString(R.string.yes)},
                                    //--------Button_ID for response-------------------
                                    new int[]{9254, 9253});
                        }
                    });
                }
                else // Other entries
                {
                    // Set up UI elements
                    v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.setting_menu_2, null);
                    LinearLayout textLayout = v.findViewById(R.id.LL_ui_setting_menu2_listview_text);
                    textLayout.getLayoutParams().height = (screenHeight / rowDivisor);
                    LinearLayout iconLayout = v.findViewById(R.id.LL_ui_setting_menu2_listview_icon);
                    iconLayout.getLayoutParams().height = (screenHeight / rowDivisor);
                    TextView title = v.findViewById(R.id.text1);
                    title.setText(menuTitles.get(position));

                    // Swaps the toggle icon between its normal and "_disable" drawables, writing
                    // back into the shared icon array. For example, row 5 has a dimmed flag of
                    // false, so toggle_on becomes toggle_on_disable and the title is grayC0; row
                    // 8's flag is true, so its title is gray2B.
                    if (!dimmed) {
                        if (menuDimmedFlags[position]) {
                            title.setTextColor(getResources()
                                    .getColor(R.color.gray2B));
                            if (icon[position] == R.drawable.settings_toggle_on_disable) {
                                icon[position] = R.drawable.settings_toggle_on;
                            } else if (icon[position] == R.drawable.settings_toggle_off_disable) {
                                icon[position] = R.drawable.settings_toggle_off;
                            }
                        } else {
                            title.setTextColor(getResources()
                                    .getColor(R.color.grayC0));
                            if (icon[position] == R.drawable.settings_toggle_on) {
                                icon[position] = R.drawable.settings_toggle_on_disable;
                            } else if (icon[position] == R.drawable.settings_toggle_off) {
                                icon[position] = R.drawable.settings_toggle_off_disable;
                            }
                        }
                    }

                    ImageView toggleIcon = v.findViewById(R.id.setting_menu_list_icon);
                    toggleIcon.setImageResource(icon[position]);
                }
            }

            return v;
        }

        // Flip the stored toggle value and its icon
        private void toggleOption(int position) {
            if (listitems.get(position) == menuTitles.size() - 2) { // User agreement toggle
                if (CameraSettings.getUserAgreementToggle() == 0) {
                    setToggleIcon(position, 1);
                    menuIcons[position] = R.drawable.settings_toggle_off;
                    CameraSettings.setUserAgreementToggle(1);

                } else {
                    setToggleIcon(position, 0);
                    menuIcons[position] = R.drawable.settings_toggle_on;
                    CameraSettings.setUserAgreementToggle(0);
                }
            } else { // Privacy policy toggle
                if (CameraSettings.getPrivacyPolicyToggle() == 0) {
                    setToggleIcon(position, 1);
                    menuIcons[position] = R.drawable.settings_toggle_off;
                    CameraSettings.setPrivacyPolicyToggle(1);

                } else {
                    setToggleIcon(position, 0);
                    menuIcons[position] = R.drawable.settings_toggle_on;
                    CameraSettings.setPrivacyPolicyToggle(0);
                }
            }
            this.refreshView();
        }
    }

    /**
     * The icon array passed in is the activity's radio array for that submenu, so the radio
     * updates made by onOptionChanged and the media receiver appear on refreshView.
     */
    protected class SubmenuAdapter extends BaseAdapter
    {
        private List<String> texts;
        private int[] icon;
        private List<Integer> listitems;
        private boolean[] enableFlags;

        public SubmenuAdapter(Context context, int[] resIcon, List<String> texts,
                              List<Integer> listitems)
        {
            this.texts = texts;
            this.icon = resIcon;
            this.listitems = listitems;
            enableFlags = new boolean[texts.size()];
            for (int i = 0; i < texts.size(); i++) {
                enableFlags[i] = true;
            }
        }

        public void refreshView() {
            this.notifyDataSetChanged();
        }

        /**
         * Changes the images of the rows on screen directly. getChildAt counts from the first
         * visible row, so child i matches position i only while the list starts at row 0.
         */
        public void highlightRadio(int position, View view, ViewGroup parent) {
            ImageView icon;
            for (int i = 0; i < getCount(); i++) {
                if (i == position) {
                    icon = view.findViewById(R.id.setting_submenu_list_icon);
                    icon.setImageResource(R.drawable.settings_radio_on);
                } else {
                    icon = parent.getChildAt(i).findViewById(R.id.setting_submenu_list_icon);
                    icon.setImageResource(R.drawable.settings_radio_off);
                }
            }
        }

        @Override
        public int getCount()
        {
            return listitems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return texts.get((int) this.getItemId(position));
        }

        @Override
        public long getItemId(int position)
        {
            return listitems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Set up UI elements
            View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.setting_submenu, null);
            LinearLayout textLayout = v.findViewById(R.id.LL_ui_setting_submenu_listview_text);
            textLayout.getLayoutParams().height = (screenHeight / rowDivisor);
            LinearLayout iconLayout = v.findViewById(R.id.LL_ui_setting_submenu_listview_icon);
            iconLayout.getLayoutParams().height = (screenHeight / rowDivisor);

            TextView title = v.findViewById(R.id.text1);
            title.setText(texts.get(position));
            // Only the memory-card row is recolored: grayC0 when no card is mounted, gray2B when
            // one is.
            if(texts.get(position).equals(getString(R.string.memory_card))) {
                if (!settingState.sdCardMounted) {
                    title.setTextColor(getResources().getColor(R.color.grayC0));
                } else {
                    title.setTextColor(getResources().getColor(R.color.gray2B));

                }
            }
            ImageView radioIcon = v.findViewById(R.id.setting_submenu_list_icon);
            radioIcon.setImageResource(icon[position]);

            return v;
        }
    }

    /**
     * Two-row list for the about page; each row shows an arrow, and row 0 also carries the update
     * dot.
     */
    protected class AboutAdapter extends BaseAdapter
    {
        private List<String> texts;
        private List<Integer> listitems;
        private int[] icon;
        private boolean[] enableFlags;

        public AboutAdapter(Context context, int[] resIcon,
                            List<String> texts, List<Integer> listitems)
        {
            this.texts = texts;
            this.icon = resIcon;
            this.listitems = listitems;
            enableFlags = new boolean[texts.size()];
            for (int i = 0; i < texts.size(); i++) {
                enableFlags[i] = true;
            }
        }

        @Override
        public int getCount()
        {
            return listitems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return texts.get((int) this.getItemId(position));
        }

        @Override
        public long getItemId(int position)
        {
            return listitems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Set up UI elements
            View v =
                    LayoutInflater.from(getApplicationContext()).inflate(
                            R.layout.setting_about, null);

            LinearLayout textLayout =
                    v.findViewById(R.id.LL_ui_setting_about_listview_text);
            textLayout.getLayoutParams().height = (screenHeight / rowDivisor);
            LinearLayout iconLayout =
                    v.findViewById(R.id.LL_ui_setting_about_listview_icon);
            iconLayout.getLayoutParams().height = (screenHeight / rowDivisor);

            TextView title = v.findViewById(R.id.text1);
            title.setText(texts.get(position));

            ImageView radioIcon = v.findViewById(R.id.setting_about_list_icon);
            radioIcon.setImageResource(icon[position]);
            // The update dot on row 0 shows only while settingState.updateAvailable is true.
            if(position == 0) {
                ImageView light = v.findViewById(R.id.IV_setting_about_update);
                light.setImageResource(R.drawable.settings_about_reddot);
                if(settingState.updateAvailable) {
                    light.setVisibility(View.VISIBLE);
                } else {
                    light.setVisibility(View.INVISIBLE);
                }
            }

            return v;
        }
    }
}
