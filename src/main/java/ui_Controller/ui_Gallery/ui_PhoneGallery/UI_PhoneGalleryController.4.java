package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.activity.BaseActivity;
import GeneralFunction.file.FileGroup;
import GeneralFunction.request.ShareHelper;
import GeneralFunction.request.ShareParams;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.TrafficStats;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.message.ControlMessage;
import com.zenrinex.sharewx.WxShareHelper;
import com.zenrinex.sharewx.a.ShareFileInfo;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.ArrayList;
import ui_Controller.data.GalleryState;
import ui_Controller.state.PlayerState;
import ui_Controller.data.ShareEntry;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_PhoneGalleryController extends BaseActivity {

    private TabLayout tabLayout;

    private final Activity activity = UI_PhoneGalleryController.this;

    private ShareHelper requestSender;

    protected GalleryAdapter galleryAdapter = null;
    protected UI_ModeMain modeMain = null;
    protected GalleryState galleryState = null;
    protected PlayerState galleryState2 = null;
    protected ImageButton backButton2 = null;
    protected ImageButton backButton3 = null;
    protected ImageButton bottomBarButton = null;
    protected TextView titleText = null;
    protected ImageButton selectAllButton = null;

    protected LinearLayout bottomBar = null;
    protected ImageView thumbnailView = null;

    private ImageButton actionButton;
    private StickyGridHeadersGridView gridView = null;
    private boolean isSelectionMode = false;

    protected boolean canShowPrompt = true;

    protected boolean fullscreen = false;
    protected boolean busyFlag = false;
    protected boolean exitFlag = false;

    //share layout
    protected LinearLayout bottomBar2 = null;
    protected LinearLayout moveBar = null;
    protected ImageView panelIcon = null;
    private LinearLayout bottomLayout = null;
    private LinearLayout actionBar = null;
    private EditText commentInput = null;
    private LinearLayout snsLayout = null;
    private TextView hideAppText = null;
    private TextView moveTitleView = null;
    private ArrayList<FrameButtonPair> portraitShareItems = null;

    private LinearLayout deleteBar = null;
    private TextView deleteTitleView = null;
    private ArrayList<FrameButtonPair> landscapeShareItems = null;

    /**
     * Pairs the slot container, whose visibility shows or hides the whole target, with the button
     * that gets the icon and click listener.
     */
    private class FrameButtonPair {
        FrameLayout container = null;
        ImageButton button = null;

        FrameButtonPair(FrameLayout c, ImageButton b) {
            this.container = c;
            this.button = b;
        }
    }

    protected Bitmap mainBitmap = null;

    protected boolean isControlsLocked = false;
    protected boolean isCancelled = false;
    protected ArrayList<Integer> selectedIds = null;

    protected boolean exiting = false;

    protected boolean flagA = false;

    public long fileSize = 0;
    public int counter = 0;

    private void showProgress(String text, boolean visible) {
        statusText.setText(text);
        // The confirm button is hidden and disabled on every call, so a plain progress display
        // never offers cancel.
        confirmButton.setVisibility(View.INVISIBLE);
        confirmButton.setEnabled(false);
        AnimationDrawable anim = (AnimationDrawable) busyIcon.getDrawable();
        if (visible) {
            busyLayout.setVisibility(View.VISIBLE);
            // The animation is restarted only when it is not already running, so repeated calls do
            // not reset its frames.
            if (anim == null || !anim.isRunning()) {
                busyIcon.setImageResource(com.fenrotor.mini.R.drawable.anim_system_busy);
                ((AnimationDrawable) busyIcon.getDrawable()).start();
            }
        } else {
            busyLayout.setVisibility(View.INVISIBLE);
            if (anim != null) {
                anim.stop();
            }
        }
    }

    protected boolean isWeiboUploading() {
        return isProgressTextContaining(getResources().getString(com.fenrotor.mini.R.string.share_on_weibo_uploading));
    }

    protected boolean isSavingFiles() {
        return isProgressTextContaining(getResources().getString(com.fenrotor.mini.R.string.saving_files));
    }

    /**
     * Which job the busy overlay is showing is read back from its status text, so the upload and
     * saving checks depend on these exact resource strings staying inside statusText.
     */
    private boolean isProgressTextContaining(String text) {
        return busyLayout != null && busyLayout.getVisibility() == View.VISIBLE && statusText.getText().toString().contains(text);
    }

    public long getTxBytes() {
        long traffic = 0;
        // The count is cumulative for the app's uid, so measuring one upload needs the difference
        // between two readings; TrafficStats returns UNSUPPORTED (-1) where per-uid stats are not
        // available.
        traffic = TrafficStats.getUidTxBytes(modeMain.appState.processInfo.uid);
        return traffic;
    }

    protected void updateUploadProgress(boolean show, int progress) {
        // The percentage is appended after the uploading string, e.g. "…uploading\n\n42%", so
        // isWeiboUploading still matches while progress changes.
        statusText.setText(getResources().getString(com.fenrotor.mini.R.string.share_on_weibo_uploading) + "\n\n" + progress + "%");
        confirmButton.setText(com.fenrotor.mini.R.string.share_on_weibo_cancel);
        confirmButton.setEnabled(true);
        // At 100% there is nothing left to cancel, so the cancel button is hidden; any other value
        // shows it.
        if (progress == 100)
            confirmButton.setVisibility(View.INVISIBLE);
        else
            confirmButton.setVisibility(View.VISIBLE);
        AnimationDrawable anim = (AnimationDrawable) busyIcon.getDrawable();
        if(show) {
            busyLayout.setVisibility(View.VISIBLE);
            if(anim == null || !anim.isRunning()) {
                busyIcon.setImageResource(com.fenrotor.mini.R.drawable.anim_system_busy);
                ((AnimationDrawable)busyIcon.getDrawable()).start();
            }
        } else {
            busyLayout.setVisibility(View.INVISIBLE);
            if(anim != null) {
                anim.stop();
            }
        }
    }

    protected int shareToWechat(boolean smallThumbnail, boolean toSession) {

        // false cancels a WeChat share in progress instead of starting one. The return value is
        // always 0.
        if (smallThumbnail) {
            String content, title;
            String destinationName = null;
            int type = 0;
            int userOffset = 0;

            userOffset = modeMain.getCurrentMode();

            content = commentInput.getText().toString();
            title = getResources().getString(com.fenrotor.mini.R.string.share_on_wechat_description);
            // Only an empty comment is replaced by the default text; a comment made only of spaces
            // is kept as it is.
            if (content.equals(""))
                content = getResources().getString(com.fenrotor.mini.R.string.share_on_wechat_default);
            // Mode 1059 shares the file at currentIndex; any other mode shares the first checked
            // item, and an empty checked list throws IndexOutOfBoundsException.
            if (userOffset == 1059) {
                destinationName = galleryState2.settings.getFullPath(galleryState2.currentIndex);
                type = galleryState2.settings.getFileType(galleryState2.currentIndex);
            } else {
                refreshCheckedItems();
                destinationName = galleryState2.settings.getFullPath(galleryState2.frameIdsA.get(0));
                type = galleryState2.settings.getFileType(galleryState2.frameIdsA.get(0));
            }
            galleryState2.label = destinationName;
            shareFileToWechat(destinationName, type, content, title, toSession);
        } else {
            logMessage("share360SingleFileToWechat cancel", 2);
            WxShareHelper.cancel();
        }
        return 0;
    }

    /**
     * The user comment arrives as fileTitle and the resource text as fileDescription, in the order
     * shareToWechat passes them.
     */
    private void shareFileToWechat(final String strFileName, int fileType, String fileTitle, String fileDescription, boolean bIsToSession) {
        // The cache directory falls back from internal cache to external cache to a path built
        // under external storage; if mkdirs fails, cacheDir stays null and null is passed to init.
        File dir = activity.getCacheDir();
        if ((dir == null) || !dir.exists()) {
            dir = activity.getExternalCacheDir();
            if ((dir == null) || !dir.exists()) {
                dir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/" + this.activity.getPackageName() + "/cache/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
        String cacheDir = null;
        if (dir.exists()) {
            cacheDir = dir.getAbsolutePath();
        }
        // init runs before the file check, so it happens even when the file is missing.
        WxShareHelper.init(activity, cacheDir, "YOUR_WECHAT_APP_ID");
        File file = new File(strFileName);
        if (!file.exists()) {
            Toast.makeText(activity, "no file named " + file.getName(), Toast.LENGTH_LONG).show();
            return;
        }

        String fullpath = file.getAbsolutePath();
        int sourceType1 = ShareFileInfo.TYPE_NEW;

        // Only types 0 and 1 map to a share source; any other type shows a toast and shares
        // nothing.
        if (0 == fileType) {
            sourceType1 = ShareFileInfo.TYPE_NEW;
        } else if (1 == fileType) {
            sourceType1 = ShareFileInfo.TYPE_CACHED;
        } else {
            Toast.makeText(activity, "unknow source type " + file.getName(), Toast.LENGTH_LONG).show();
            return;
        }

        if (bIsToSession) {
            WxShareHelper.shareToSession(fullpath, sourceType1,
                    fileTitle, fileDescription, uploadListener);
        } else {
            WxShareHelper.shareToTimeline(fullpath, sourceType1,
                    fileTitle, fileDescription, uploadListener);
        }
    }

    protected int sendShareRequest(boolean b) {
        int ret = 0;
        int userOffset = 0;

        userOffset = modeMain.getCurrentMode();

        ShareParams sp = new ShareParams();
        sp.attachNames = new ArrayList<>();
        sp.attachValues = new ArrayList<>();
        sp.attachNames.clear();
        sp.attachValues.clear();
        sp.extraNames = new ArrayList<>();
        sp.extraValues = new ArrayList<>();
        sp.extraNames.clear();
        sp.extraValues.clear();
        sp.commandType = 8201;
        sp.commandCode = 12290;

        if (b) {
            // A NUL character is appended to the comment before it is sent.
            sp.description = commentInput.getText().toString()+"\0";
            if (userOffset == 1059)
            {
                sp.filePath = galleryState2.settings.getFullPath(galleryState2.currentIndex);
            }
            else
            {
                refreshCheckedItems();
                sp.filePath = galleryState2.settings.getFullPath(galleryState2.frameIdsA.get(0));
            }

            File dest = new File(sp.filePath);
            // File.length returns 0 when the path does not exist, so fileSize is 0 for a missing
            // file.
            fileSize = dest.length();

            // 36865 is sent with a file path and comment; 36866 is sent with neither.
            sp.actionCode = 36865;
        } else {
            sp.actionCode = 36866;
        }

        ret = requestSender.sendRequest(sp, activity);
        return ret;
    }

    protected boolean isProgressLayoutVisible() {
        return( busyLayout != null && busyLayout.getVisibility() == View.VISIBLE);
    }


    private void initNoFileView() {
        bottomBar = (LinearLayout) findViewById(com.fenrotor.mini.R.id.LL_ui_multiview_NoFileLayout);
        bottomBar.setVisibility(View.INVISIBLE);
        thumbnailView = (ImageView) findViewById(com.fenrotor.mini.R.id.IV_ui_multiview_NoFileImage);
        thumbnailView.setImageResource(com.fenrotor.mini.R.drawable.gallery_nxn_noimage);
    }

    private void initShareViews() {
        bottomBar2 = (LinearLayout) findViewById(com.fenrotor.mini.R.id.LL_ui_view_shareLayout);
        moveBar = (LinearLayout) findViewById(com.fenrotor.mini.R.id.LL_ui_blank_shareLayout);
        // This needs moveBar and bottomBar2, so it must come after they are looked up.
        animateShareLayout(false);
        panelIcon = (ImageView) findViewById(com.fenrotor.mini.R.id.IB_ui_multiview_btnShareCancel);
        panelIcon.setImageResource(com.fenrotor.mini.R.drawable.system_close_white);
        galleryState.options.shareTargets = getShareTargets(0);

        portraitShareItems = new ArrayList<FrameButtonPair>();
        portraitShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Weibo_Container),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Weibo_Button)));
        portraitShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Wechat_Container),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Wechat_Button)));
        portraitShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Moments_Container),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Moments_Button)));
        portraitShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_More_Container),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_More_Button)));


        landscapeShareItems = new ArrayList<FrameButtonPair>();
        landscapeShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Weibo_Container_Landscape),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Weibo_Button_Landscape)));
        landscapeShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Wechat_Container_Landscape),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Wechat_Button_Landscape)));
        landscapeShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Moments_Container_Landscape),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Moments_Button_Landscape)));
        landscapeShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_More_Container_Landscape),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_More_Button_Landscape)));

        // Both lists are walked with the portrait size, so they must keep the same length and the
        // same order as the shareTargets slots used by updateShareIcons.
        for (int i = 0; i < portraitShareItems.size(); i++) {
            portraitShareItems.get(i).button.setOnClickListener(buttonClickListener);
            landscapeShareItems.get(i).button.setOnClickListener(buttonClickListener);
        }

        snsLayout = (LinearLayout) findViewById(com.fenrotor.mini.R.id.LL_ui_view_SNSLayout);
        hideAppText = (TextView) findViewById(com.fenrotor.mini.R.id.TV_ui_share_app_hide);
        moveTitleView = (TextView) findViewById(com.fenrotor.mini.R.id.TV_ui_share_no_sns);

        deleteBar = (LinearLayout) findViewById(com.fenrotor.mini.R.id.LL_ui_view_SNSLayout_Landscape);
        deleteTitleView = (TextView) findViewById(com.fenrotor.mini.R.id.TV_ui_share_app_hide_Landscape);

        updateShareIcons(0);

        // touching the blank area above the share panel closes it
        moveBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // This closes on ACTION_DOWN and returns true, consuming the whole gesture so
                // nothing below the blank area receives it.
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                    animateShareLayout(false);
                    // In mode 1059 the widgets hidden by animateShareLayout(true) are shown again.
                    if (modeMain.getCurrentMode() == 1059)
                        showAllWidgets(true);
                }
                if (arg1.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                }
                return true;
            }
        });
        bottomBar2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (arg1.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (arg1.getAction() == MotionEvent.ACTION_UP) {

                }
                // Returning true consumes every touch on the panel, so it does not fall through to
                // the gallery beneath.
                return true;
            }
        });
        panelIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (arg1.getAction() == MotionEvent.ACTION_MOVE) {

                }
                // The close icon acts on ACTION_UP, while the blank area closes on ACTION_DOWN.
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    animateShareLayout(false);
                    if (modeMain.getCurrentMode() == 1059)
                        showAllWidgets(true);
                }
                return true;
            }
        });
    }

    protected void updateShareIcons(int id)
    {
        galleryState.options.shareTargets = getShareTargets(id);
        // Requested orientation 1, 7, 9 or 10 shows the portrait share row; any other value,
        // including -1 for unspecified, shows the landscape row.
        if ((
                getRequestedOrientation() == 1)
                || (getRequestedOrientation() == 9)
                || (getRequestedOrientation() == 7)
                || (getRequestedOrientation() == 9)
                || (getRequestedOrientation() == 10))
        {
            snsLayout.setVisibility(View.VISIBLE);
            deleteBar.setVisibility(View.INVISIBLE);
        } else
        {
            snsLayout.setVisibility(View.INVISIBLE);
            deleteBar.setVisibility(View.VISIBLE);
        }

        // Target i drives slot i of both lists, so there can be at most four targets; a type
        // outside 0 to 3 leaves its slot unchanged.
        for (int i = 0; i< galleryState.options.shareTargets.size(); i++) {
            switch (galleryState.options.shareTargets.get(i).targetType)
            {
                case 0:
                    portraitShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.gallery_share_weibo);
                    landscapeShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.gallery_share_weibo);
                    if (galleryState.options.shareTargets.get(i).enabled)
                    {
                        portraitShareItems.get(i).container.setVisibility(View.VISIBLE);
                        landscapeShareItems.get(i).container.setVisibility(View.VISIBLE);
                    } else
                    {
                        portraitShareItems.get(i).container.setVisibility(View.GONE);
                        landscapeShareItems.get(i).container.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    portraitShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.wechatfriends);
                    landscapeShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.wechatfriends);
                    if (galleryState.options.shareTargets.get(i).enabled)
                    {
                        portraitShareItems.get(i).container.setVisibility(View.VISIBLE);
                        landscapeShareItems.get(i).container.setVisibility(View.VISIBLE);
                    } else
                    {
                        portraitShareItems.get(i).container.setVisibility(View.GONE);
                        landscapeShareItems.get(i).container.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    portraitShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.circleoffriends);
                    landscapeShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.circleoffriends);
                    if (galleryState.options.shareTargets.get(i).enabled)
                    {
                        portraitShareItems.get(i).container.setVisibility(View.VISIBLE);
                        landscapeShareItems.get(i).container.setVisibility(View.VISIBLE);
                    } else
                    {
                        portraitShareItems.get(i).container.setVisibility(View.GONE);
                        landscapeShareItems.get(i).container.setVisibility(View.GONE);
                    }
                    break;
                // The "more" slot only gets its icon; its visibility is never changed here.
                case 3:
                    portraitShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.gallery_share_more);
                    landscapeShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.gallery_share_more);
                    break;
            }
        }

        hideAppText.setVisibility(View.INVISIBLE);
        moveTitleView.setVisibility(View.GONE);
    }

    public void shareSelectedFiles() {
        ArrayList<File> list = new ArrayList<>();
        // Tab 3 goes through shareFilesInThirdTab. In tab 3 mode 1056, and in other tabs mode
        // 1059, share only the file at currentIndex; every other mode shares all checked items.
        if (galleryState2.currentTab == 3) {
            if (modeMain.getCurrentMode() != 1056) {
                refreshCheckedItems();
                for (int i = 0; i < galleryState2.frameIdsA.size(); i++) {
                    list.add(new File(galleryState2.settings.getFullPath(galleryState2.frameIdsA.get(i))));
                    // The first missing file stops the whole share with a message, and no files
                    // are shared.
                    if (!list.get(i).exists()) {
                        showMessage(getResources().getString(com.fenrotor.mini.R.string.file_not_exist));
                        return;
                    }
                }
                shareFilesInThirdTab(3, list);
                return;
            }
            String path = galleryState2.settings.getFullPath(galleryState2.currentIndex);
            File file = new File(path);
            logMessage("GetFullPath: " + path, 3);
            list.add(file);
            shareFilesInThirdTab(3, list);
        } else {
            if (modeMain.getCurrentMode() != 1059) {
                refreshCheckedItems();
                for (int i = 0; i < galleryState2.frameIdsA.size(); i++) {
                    list.add(new File(galleryState2.settings.getFullPath(galleryState2.frameIdsA.get(i))));
                    if (!list.get(i).exists()) {
                        showMessage(getResources().getString(com.fenrotor.mini.R.string.file_not_exist));
                        return;
                    }
                }
                shareFiles(3, list);
                return;
            }
            File file = new File(galleryState2.settings.getFullPath(galleryState2.currentIndex));
            logMessage("GetFullPath: " + galleryState2.settings.getFullPath(galleryState2.currentIndex), 3);
            list.add(file);
            // frameIdsA is replaced with the single current index, so later steps see exactly the
            // file being shared.
            galleryState2.frameIdsA.clear();
            galleryState2.frameIdsA.add(galleryState2.currentIndex);
            shareFiles(3, list);
        }
    }

    public void setActionButtonVisible(boolean visible) {
        if (visible) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(true);
        } else {
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setEnabled(false);
        }
    }

    protected void updateSelectedCount(int count) {
        int total = galleryState2.gridAdapter.getItemTotal();
        // Only viewMode 5 updates the title and buttons; in other modes the call does nothing.
        if (galleryState2.viewMode == 5) {
            // -1 means the count is taken from the adapter.
            if (count == -1) {
                count = galleryState2.gridAdapter.getCheckedCount();
            }
            titleText.setText(getResources().getString(com.fenrotor.mini.R.string.selected) + " " + count + " ");
            // Select-all shows as active only when every item is checked and there is at least
            // one, so an empty gallery never looks fully selected.
            if (count == total && total != 0) {
                isSelectionMode = true;
                selectAllButton.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_selectall_black);
            } else {
                isSelectionMode = false;
                selectAllButton.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_selectall);
            }
            // With nothing checked, backButton2 and both share buttons are disabled; otherwise the
            // share buttons also depend on restricted items through updateShareButtons.
            if (count == 0) {
                backButton2.setEnabled(false);
                backButton2.setImageAlpha(100);
                backButton3.setEnabled(false);
                backButton3.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_share_gray_1);
                bottomBarButton.setEnabled(false);
                bottomBarButton.setImageAlpha(100);
            } else {
                backButton2.setEnabled(true);
                backButton2.setImageAlpha(255);
                updateShareButtons();
            }
        }
    }

    // sharing is disabled while any restricted item is selected
    private void updateShareButtons() {
        // selectedIds holds only checked positions whose items are share-restricted, so a single
        // entry disables both share buttons.
        if (selectedIds.size() > 0) {
            backButton3.setEnabled(false);
            backButton3.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_share_gray_1);
            bottomBarButton.setEnabled(false);
            bottomBarButton.setImageAlpha(100);
        } else {
            backButton3.setEnabled(true);
            backButton3.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_share_white);
            bottomBarButton.setEnabled(true);
            bottomBarButton.setImageAlpha(255);
        }
    }

    protected void toggleSelectAll() {
        if (!isSelectionMode) {
            // The flag flips as soon as the message is sent; updateSelectedCount later sets it
            // again from the real checked count.
            modeMain.sendMessage(new ControlMessage(9017));
            isSelectionMode = true;
        } else {
            modeMain.sendMessage(new ControlMessage(9018));
            isSelectionMode = false;
        }
    }

    protected void addShareEntry(int index, boolean allItems, int value, int extra, ArrayList<ShareEntry> list) {
        int i = 0;
        ArrayList items = new ArrayList<>();
        FileGroup group = galleryState2.settings.getFileGroup(index);
        int type = group.type;
        // allItems copies every item of the group, otherwise only the first; a group with no items
        // throws on get(0).
        if (allItems) {
            for (; i < group.items.size(); i++) {
                items.add(group.items.get(i));
            }
        } else {
            items.add(group.items.get(0));
        }
        list.add(new ShareEntry(type, items, value, extra));
    }

    protected void exitSelectionMode(boolean resetSelection) {
        setBusyVisible(false);
        // With the share panel open, this call only closes the panel and leaves selection mode as
        // it is; a second call is needed to leave selection mode.
        if (isShareLayoutVisible()) {
            animateShareLayout(false);
        } else {
            if (resetSelection) {
                // resetSelection clears the adapter's checks and count; without it the checks stay
                // in the adapter.
                galleryState2.gridAdapter.resetChecks(false, true);
                galleryState2.gridAdapter.setCheckedCount(0);
                galleryState2.gridAdapter.refresh();
            }
            // This runs while viewMode is still the selection mode, because updateSelectedCount
            // only acts in viewMode 5.
            updateSelectedCount(0);
            galleryState2.viewMode = 0;
            setNormalTopVisible(false);
            setActionButtonVisible(true);
        }
    }

    protected void updateNoFileView() {
        switch (galleryState2.viewMode) {
            case 0:
                // Only viewMode 0 shows the no-file view, and only when the file count is 0; other
                // modes leave it as it is.
                if (galleryState2.settings.getFileCount() > 0) {
                    bottomBar.setVisibility(View.INVISIBLE);
                    break;
                }
                bottomBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    protected void saveScrollPosition(int position) {
        // Only tabs 1 to 3 keep a position; any other tab is ignored here and in
        // restoreScrollPosition.
        switch (galleryState2.currentTab) {
            case 1:
                galleryState2.tabOnePosition = position;
                break;
            case 2:
                galleryState2.tabTwoPosition = position;
                break;
            case 3:
                galleryState2.tabThreePosition = position;
                break;
            default:
                break;
        }
    }

    protected void resetScrollPositions() {
        galleryState2.tabOnePosition = 0;
        galleryState2.tabTwoPosition = 0;
        galleryState2.tabThreePosition = 0;
    }

    protected void setGridSelection(int position) {
        gridView.setSelection(position);
    }

    protected void restoreScrollPosition() {
        switch (galleryState2.currentTab) {
            case 1:
                gridView.setSelection(galleryState2.tabOnePosition);
                break;
            case 2:
                gridView.setSelection(galleryState2.tabTwoPosition);
                break;
            case 3:
                gridView.setSelection(galleryState2.tabThreePosition);
                break;
            default:
                break;
        }
    }

    protected boolean isShareLayoutVisible() {
        return bottomBar2 != null && bottomBar2.getVisibility() == View.VISIBLE;
    }

    protected boolean isBottomLayoutVisible() {
        return bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE;
    }

    protected void showSharePanel(int id) {
        updateShareIcons(id);
        int visibleCount = 0;
        for (int i = 0; i < galleryState2.shareTargets.size(); i++) {
            if (galleryState2.shareTargets.get(i).enabled) {
                visibleCount++;
            }
        }
        // id 4, or at most one enabled target in galleryState2.shareTargets, shares at once
        // without opening the panel.
        if (id == 4) {
            shareSelectedFiles();
        } else if (visibleCount <= 1) {
            shareSelectedFiles();
        } else {
            setProtectLayoutVisible(false);
            animateShareLayout(true);
        }
    }

    protected void animateShareLayout(boolean show) {
        if (show) {
            showAllWidgets(false);
            moveBar.setVisibility(View.VISIBLE);
            // The panel is set VISIBLE right after start, so it counts as visible while it slides
            // up from 1600 px below over 500 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar2, "translationY", new float[]{1600.0F, 0.0F});
            animator.setDuration(500L);
            animator.start();
            bottomBar2.setVisibility(View.VISIBLE);
        } else {
            moveBar.setVisibility(View.INVISIBLE);
            // Hiding takes 5 ms and the panel becomes INVISIBLE only in onAnimationEnd, so
            // isShareLayoutVisible stays true until the animation has finished.
            ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar2, "translationY", new float[]{0.0F, 1600.0F});
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bottomBar2.setVisibility(View.INVISIBLE);
                }
            });
            animator.setDuration(5L);
            animator.start();
        }
    }

    private void toggleItemSelection(int position) {
        // Only share-restricted positions are tracked in selectedIds; every position still flips
        // its checked state.
        if (galleryState2.gridAdapter.isShareRestricted(position)) {
            if (selectedIds.contains(position)) {
                // boxed so the value is removed, not the element at that index
                selectedIds.remove(Integer.valueOf(position));
            } else {
                selectedIds.add(position);
            }
        }
        galleryState2.gridAdapter.setChecked(position, !galleryState2.gridAdapter.isChecked(position));
        galleryState2.gridAdapter.notifyChanged();
        updateSelectedCount(-1);
    }

    private ImageView busyIcon = null;
    private TextView statusText = null;
    private Button confirmButton = null;

    private ImageButton backButton = null;
    private ImageButton dragButton = null;

    private TextView emptyText = null;
    private TextView nameText = null;
    private TextView editLabel = null;
    private TextView dateView = null;
    private LinearLayout busyLayout = null;
    private LinearLayout topLayout = null;
    private LinearLayout mapBar = null;
    private LinearLayout editContainer = null;

    private FrameLayout overlayFrame = null;

    protected void setPlayerLayoutVisible(boolean show) {
        if (show)
            overlayFrame.setVisibility(View.VISIBLE);
        else
            overlayFrame.setVisibility(View.INVISIBLE);
    }


    protected void initSingleView() {
        overlayFrame = (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_singleview_SingleViewPlayerLayout);
        // The player frame stays hidden until setPlayerLayoutVisible(true) is called.
        overlayFrame.setVisibility(View.INVISIBLE);
        showMemoryFullDialog();
        initPrevNextButtons();
        initVideoPlayer();
        initTopLayout();
        initBottomLayout();
        initMoreSettingPanel();
    }
    

}
