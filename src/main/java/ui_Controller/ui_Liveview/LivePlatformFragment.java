/*
 * Lets the user choose a live-stream platform, Weibo or YouTube, and edit the text for it: YouTube
 * has a title and a description, Weibo only a description. When the view is built, it creates a
 * timestamped default title and a default description and copies them into one draft per platform.
 * Stored presets that are marked custom then replace those defaults, and the fragment shows the
 * platform last stored in the shared live config. Switching platforms fills the fields from that
 * platform's draft, resets the length caps and reattaches text watchers, which copy edits back
 * into the draft, refresh the counters and turn the confirm button on or off. Confirm writes the
 * platform and both drafts into the shared config and clears the back stack, while back only opens
 * a dialog.
 */
package ui_Controller.ui_Liveview;

import GeneralFunction.DialogHelper;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotor.mini.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ui_Controller.config.PresetOptions.LivePlatform;
import ui_Controller.state.PlatformDraft;

public class LivePlatformFragment extends Fragment {
    //private variables
    private ImageButton weiboButton = null;
    private ImageButton youtubeButton = null;
    private ImageButton topBackButton = null;
    private ImageButton topConfirmButton = null;

    private EditText titleEdit = null;
    private EditText descriptionEdit = null;
    private TextView titleCounter = null;
    private TextView descriptionCounter = null;
    private TextView descriptionHeader = null;
    private TextView titleHeader = null;
    private TextInputLayout titleInputLayout = null;

    private LinearLayout platformLayout = null;
    private TextView platformTitle = null;
    private LinearLayout titleLayout = null;

    /**
     * Each watcher is kept so it can be removed before a new one is attached.
     */
    private TextWatcher titleWatcher = null;
    private TextWatcher descriptionWatcher = null;

    //class private objects
    private UI_LiveViewController liveViewController = null;
    /**
     * Unsaved text for each platform, kept for the life of this fragment instance; only saveDraft
     * copies it into the shared presets.
     */
    private PlatformDraft youtubeDraft = new PlatformDraft();
    private PlatformDraft weiboDraft = new PlatformDraft();
    /**
     * Read through getPlatform by the watchers and the click handler to decide which draft an edit
     * belongs to.
     */
    private LivePlatform selectedPlatform = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a UI_LiveViewController or this cast throws ClassCastException; every
        // later access to the shared globalState goes through this reference.
        liveViewController = (UI_LiveViewController) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_live_platform_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //UI shortcut functions
    private void bindViews(View view) {
        weiboButton = view.findViewById(R.id.IB_ui_LivePlatform_Weibo);
        youtubeButton = view.findViewById(R.id.IB_ui_LivePlatform_Youtube);

        topBackButton = view.findViewById(R.id.IB_ui_live_edit_menu_topBack);
        titleEdit = view.findViewById(R.id.ET_ui_Live_Title_EditText);
        descriptionEdit = view.findViewById(R.id.ET_ui_Live_Description_EditText);
        titleCounter = view.findViewById(R.id.TV_ui_Live_Title_EditCounter);
        descriptionCounter = view.findViewById(R.id.TV_ui_Live_Description_EditCounter);
        descriptionHeader = view.findViewById(R.id.TV_ui_Live_Description_Header);
        titleHeader = view.findViewById(R.id.TV_ui_Live_Title_Header);
        titleInputLayout = view.findViewById(R.id.TIL_ui_Live_Title_TextInputLayout);
        platformLayout = view.findViewById(R.id.LL_ui_Liveview_LivePlatformLayout);

        platformTitle = view.findViewById(R.id.TV_ui_Live_Title_livePlatform);
        topConfirmButton = view.findViewById(R.id.IB_ui_live_edit_menu_topConfirm);
        titleLayout = view.findViewById(R.id.LL_ui_Live_Title_Layout);


        // All four buttons share one listener, which tells them apart by view id.
        weiboButton.setOnClickListener(clickListener);
        youtubeButton.setOnClickListener(clickListener);
        topBackButton.setOnClickListener(clickListener);
        topConfirmButton.setOnClickListener(clickListener);

        platformLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning true consumes the touch, so a tap on the platform area only closes the
                // keyboard and the event goes no further.
                return true;
            }
        });

        // Runs last because loadDefaults writes into the fields found above.
        loadDefaults();
    }

    /**
     * Replaces all existing filters with a single LengthFilter; setupTextWatchers relies on that
     * single filter to read the cap back.
     */
    public void setMaxLength(EditText target, int length) {
        target.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
    }

    private void updateCounter(String sequence, int maxLength, TextView textView) {
        // Shows the current length over the cap, for example a 5-character text with a cap of 100
        // shows "(5/100)".
        textView.setText("(" + Integer.toString(sequence.length()) + "/" + maxLength + ")");
    }

    //UI control functions
    /**
     * call the hideSoftInputFromWindow to hide the keyboard
     */
    protected void hideKeyboard() {
        // The keyboard is hidden only when a view has focus, because that view's window token is
        // needed to hide it.
        if (liveViewController.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager)liveViewController.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(liveViewController.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void loadDefaults(){
        // The default description comes from a string resource and is written into the shared
        // default preset each time the view is built.
        liveViewController.globalState.liveConfig.defaultPreset.setDescription(getContext().getString(R.string.weibo_live_default_string));
        SimpleDateFormat format = null;
        // Reads the language preference, with 0 when it is absent; only the value 7 picks a
        // day-first pattern with the simplified Chinese locale, and any other value gives year,
        // month and day digits with the default locale.
        int value = PrefsProvider.getPreferences(CameraSettings.context).getInt("language", 0);
        if(value == 7) {
            format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.SIMPLIFIED_CHINESE);
        }
        else{
            format = new SimpleDateFormat("yyyyMMdd HH:mm");
        }
        String timeString = format.format(new Date(System.currentTimeMillis()));
        // The default title is the prefix, a space and the time to the minute. It is rebuilt each
        // time the view is built, so a YouTube title saved unedited (not custom) gets a fresh
        // timestamp on the next load.
        liveViewController.globalState.liveConfig.defaultPreset.setTitle(getString(R.string.youtubelive_default_title_prefix) + " " + timeString);
        // Both drafts start from the defaults; the Weibo draft never gets a title because its
        // title row stays hidden.
        weiboDraft.setDescription(liveViewController.globalState.liveConfig.defaultPreset.getDescription());
        youtubeDraft.setTitle(liveViewController.globalState.liveConfig.defaultPreset.getTitle());
        youtubeDraft.setDescription(liveViewController.globalState.liveConfig.defaultPreset.getDescription());
        // Overrides the defaults with stored preset text only where a preset is flagged custom.
        loadDrafts(LivePlatform.LIVE_PLATFORM_WEIBO);
        loadDrafts(LivePlatform.LIVE_PLATFORM_YOUTUBE);
        selectedPlatform = liveViewController.globalState.liveConfig.livePlatform;
        // Fills the fields for the stored platform and attaches the watchers.
        switchPlatform(selectedPlatform);
        // Caps the title field even when the view opens on Weibo.
        setMaxLength(titleEdit, 100);
    }

    private void setupTextWatchers(boolean removeTitle) {
        if (!removeTitle) {
            // Reads the cap from the first filter, so setMaxLength must have run on this field
            // first, as switchPlatform ensures; a field with no filters would make this index
            // fail.
            int maxLength = ((InputFilter.LengthFilter) titleEdit.getFilters()[0]).getMax();
            // Removing the old watcher first keeps repeated platform switches from stacking
            // watchers that would update drafts and counters more than once.
            titleEdit.removeTextChangedListener(titleWatcher);
            titleWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Only YouTube stores a title, since the title row is hidden for Weibo.
                    switch (getPlatform()) {
                        case LIVE_PLATFORM_YOUTUBE:
                            youtubeDraft.setTitle(editable.toString());
                            break;
                    }

                    // Confirm needs both the title and the description.
                    setConfirmEnabled(editable.toString().length() > 0 && descriptionEdit.length() > 0);

                    updateCounter(editable.toString(), maxLength, titleCounter);
                }
            };
            titleEdit.addTextChangedListener(titleWatcher);
        }

        // The cap is captured when the watcher is built, so the counter's denominator matches the
        // limit switchPlatform just set: 130 for Weibo, 250 for YouTube.
        int maxLength = ((InputFilter.LengthFilter) descriptionEdit.getFilters()[0]).getMax();
        descriptionEdit.removeTextChangedListener(descriptionWatcher);
        descriptionWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Edits are routed to the draft of whichever platform is selected when the text
                // changes, not when the watcher was made.
                switch (getPlatform()) {
                    case LIVE_PLATFORM_WEIBO:
                        weiboDraft.setDescription(editable.toString());
                        break;
                    case LIVE_PLATFORM_YOUTUBE:
                        youtubeDraft.setDescription(editable.toString());
                        break;
                }

                // Weibo needs only a non-empty description; YouTube also needs a non-empty title.
                // For example, a YouTube description "a" with an empty title leaves confirm
                // disabled.
                setConfirmEnabled(editable.toString().length() > 0 && (getPlatform() != LivePlatform.LIVE_PLATFORM_YOUTUBE || youtubeDraft.getTitle().length() > 0));

                updateCounter(editable.toString(), maxLength, descriptionCounter);
            }
        };
        descriptionEdit.addTextChangedListener(descriptionWatcher);

    }

    /**
     * Replaces each field only when the preset's custom flag is set, so presets saved unedited
     * keep following the defaults built in loadDefaults.
     */
    private void loadDrafts(LivePlatform platform) {
        switch (platform) {
            case LIVE_PLATFORM_WEIBO:
                if (liveViewController.globalState.liveConfig.weiboPreset.hasCustomDescription()) {
                    weiboDraft.setDescription(liveViewController.globalState.liveConfig.weiboPreset.getDescription());
                }
                break;
            case LIVE_PLATFORM_YOUTUBE:
                if (liveViewController.globalState.liveConfig.youtubePreset.hasCustomDescription()) {
                    youtubeDraft.setDescription(liveViewController.globalState.liveConfig.youtubePreset.getDescription());
                }
                if (liveViewController.globalState.liveConfig.youtubePreset.hasCustomTitle()) {
                    youtubeDraft.setTitle(liveViewController.globalState.liveConfig.youtubePreset.getTitle());
                }
                break;
        }
    }

    private void switchPlatform(LivePlatform platform) {
        switch (platform) {
            case LIVE_PLATFORM_WEIBO:
                // The platform is set first so that during the setText calls below, any watcher
                // still attached from the previous platform already sees the new platform and
                // writes the loaded text into the new platform's own draft.
                setSelectedPlatform(LivePlatform.LIVE_PLATFORM_WEIBO);

                weiboButton.setBackground(getContext().getResources().getDrawable(R.drawable.imagebutton_cursor));
                youtubeButton.setBackground(null);
                // Weibo has no title, so the whole title row is removed from the layout.
                titleLayout.setVisibility(View.GONE);
                descriptionEdit.setText(weiboDraft.getDescription());
                // Puts the cursor at the end of the loaded text.
                descriptionEdit.setSelection(weiboDraft.getDescription().length());
                // A 12-character description shows "(12/130)".
                updateCounter(weiboDraft.getDescription(), 130, descriptionCounter);
                platformTitle.setText(getResources().getString(R.string.live_platform_title_weibo));
                setMaxLength(descriptionEdit, 130);

                hideKeyboard();
                descriptionEdit.clearFocus();
                // Passing true rebuilds only the description watcher, because the title field is
                // hidden.
                setupTextWatchers(true);

                break;
            case LIVE_PLATFORM_YOUTUBE:
                setSelectedPlatform(LivePlatform.LIVE_PLATFORM_YOUTUBE);

                youtubeButton.setBackground(getContext().getResources().getDrawable(R.drawable.imagebutton_cursor));
                weiboButton.setBackground(null);
                titleLayout.setVisibility(View.VISIBLE);
                platformTitle.setText(getResources().getString(R.string.live_platform_title_youtube));
                // Both caps are set before the texts are loaded and before setupTextWatchers reads
                // them back for the counters.
                setMaxLength(titleEdit, 100);
                setMaxLength(descriptionEdit, 250);
                descriptionEdit.setText(youtubeDraft.getDescription());
                descriptionEdit.setSelection(youtubeDraft.getDescription().length());
                titleEdit.setText(youtubeDraft.getTitle());
                titleEdit.setSelection(youtubeDraft.getTitle().length());
                updateCounter(youtubeDraft.getTitle(), 100, titleCounter);
                updateCounter(youtubeDraft.getDescription(), 250, descriptionCounter);

                hideKeyboard();
                titleEdit.clearFocus();
                descriptionEdit.clearFocus();
                // Passing false rebuilds both the title and the description watchers.
                setupTextWatchers(false);
                break;
        }
    }

    /**
     * Saves both platforms' drafts. The custom flag is set only when the draft differs from the
     * default text. Text left unchanged keeps following the default on the next load.
     */
    private void saveDraft() {
        // Visits each LivePlatform value; only the Weibo and YouTube cases write anything.
        for (LivePlatform platform : LivePlatform.values()) switch (platform) {
            case LIVE_PLATFORM_WEIBO:
                liveViewController.globalState.liveConfig.weiboPreset.setDescription(weiboDraft.getDescription());
                // For example, an unedited Weibo description equals the default, so the flag is
                // false and the next loadDrafts keeps the freshly built default.
                liveViewController.globalState.liveConfig.weiboPreset.setCustomDescription(!weiboDraft.getDescription().equals(liveViewController.globalState.liveConfig.defaultPreset.getDescription()));
                break;
            case LIVE_PLATFORM_YOUTUBE:
                liveViewController.globalState.liveConfig.youtubePreset.setTitle(youtubeDraft.getTitle());
                // Compared against the default title built for this view, including its minute
                // timestamp, so a title left as shown is saved as not custom.
                liveViewController.globalState.liveConfig.youtubePreset.setCustomTitle(!youtubeDraft.getTitle().equals(liveViewController.globalState.liveConfig.defaultPreset.getTitle()));
                liveViewController.globalState.liveConfig.youtubePreset.setDescription(youtubeDraft.getDescription());
                liveViewController.globalState.liveConfig.youtubePreset.setCustomDescription(!youtubeDraft.getDescription().equals(liveViewController.globalState.liveConfig.defaultPreset.getDescription()));
                break;
        }
    }

    private void setConfirmEnabled(boolean enabled) {
        // A disabled button is also dimmed to half opacity so its state is visible.
        if (enabled) {
            topConfirmButton.setEnabled(true);
            topConfirmButton.setAlpha(1.0f);
        } else {
            topConfirmButton.setEnabled(false);
            topConfirmButton.setAlpha(0.5f);
        }
    }

    //onClick listener
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.IB_ui_LivePlatform_Weibo:
                    switchPlatform(LivePlatform.LIVE_PLATFORM_WEIBO);
                    break;
                case R.id.IB_ui_LivePlatform_Youtube:
                    switchPlatform(LivePlatform.LIVE_PLATFORM_YOUTUBE);
                    break;
                case R.id.IB_ui_live_edit_menu_topBack:
                    // Both branches build the same two-button dialog and differ only in the
                    // platform title shown.
                    if (getPlatform() == LivePlatform.LIVE_PLATFORM_WEIBO) {
                        DialogHelper.buildTwoButtonDialog(liveViewController, true, 262, true, true, getResources().getString(R.string.live_platform_title_weibo), getResources().getString(R.string.live_platform_content), new String[]{liveViewController.getResources().getString(R.string.no), liveViewController.getResources().getString(R.string.yes)}, new int[]{12039, 8806});
                    }
                    else if (getPlatform() == LivePlatform.LIVE_PLATFORM_YOUTUBE) {
                        DialogHelper.buildTwoButtonDialog(liveViewController, true, 262, true, true, getResources().getString(R.string.live_platform_title_youtube), getResources().getString(R.string.live_platform_content), new String[]{liveViewController.getResources().getString(R.string.no), liveViewController.getResources().getString(R.string.yes)}, new int[]{12039, 8806});
                    }
                    break;
                case R.id.IB_ui_live_edit_menu_topConfirm:
                    // The selected platform is stored with the drafts.
                    liveViewController.globalState.liveConfig.livePlatform = getPlatform();
                    saveDraft();
                    hideKeyboard();
                    // Tells the host controller that the settings were confirmed before the
                    // fragment is removed.
                    liveViewController.sendUiMessage(8806, 0);
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back
                    // stack, not only this fragment.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    break;
            }
        }
    };

    /**
     * Called at the start of each switchPlatform branch, before any text is loaded into the
     * fields.
     */
    private void setSelectedPlatform(LivePlatform platform) {
        selectedPlatform = platform;
    }

    /**
     * The watchers and the click handler read the selection through here at the moment they run.
     */
    protected LivePlatform getPlatform() {
        return selectedPlatform;
    }
}
