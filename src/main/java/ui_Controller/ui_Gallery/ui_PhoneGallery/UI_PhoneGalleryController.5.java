package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.DialogHelper;
import GeneralFunction.DimensionBuilder;
import GeneralFunction.DimensionUtil;
import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.settings.CameraSettings;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;
import com.fenrotor.mini.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.ArrayList;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.config.StoragePaths;
import ui_Controller.state.PlayerState;
import ui_Controller.ui_Gallery.GalleryLifecycleListener;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_PhoneGalleryController extends BaseActivity {
	private Context context = this;
	private Activity activity = this;
	private boolean isReady = false;
	/**
	 * The init methods size fonts and icons from these fields, so they must hold the real screen
	 * size before those methods run.
	 */
	private int screenWidth = 0, screenHeight = 0;// 屏幕宽度和高度
	private int vrOrientation = -1;// VR模式横竖屏
	private int lastOrientation = -1;// 最后记录的横竖屏
	protected GalleryAdapter gallery = null;
	protected UI_ModeMain modeMain = null;
	protected PlayerState galleryState = null;
	protected ImageButton backButton2 = null, selectAllButton = null;
	protected TextView titleText = null;
	protected ImageButton cancelButton = null;
	private Space moveAndShareSpace = null;
	protected LinearLayout headerLayout = null, bottomBar = null;
	protected ImageView thumbnailView = null;
	private StickyGridHeadersGridView gridView = null;
	private boolean isSelectionMode = false;
    protected boolean canShowPrompt = true;
	protected boolean exitFlag = false;
	protected LinearLayout bottomBar2 = null, moveBar = null;
	protected ImageView panelIcon = null;
	private LinearLayout bottomLayout = null;
	private ImageButton overlayButton = null;
	protected Bitmap mainBitmap = null;
	protected boolean isControlsLocked = false;
	protected boolean isCancelled = false;
	protected ArrayList<Integer> selectedIds = null;
	protected boolean exiting = false;
	protected boolean videoMissingNotified = false;
	public long fileSize = 0;
	
	private LinearLayout backBar = null;
	private GalleryLifecycleListener galleryDisplay = null;
	private SingleHorizontalScrollView thumbnailScroller = null;
	private SphericalVideoPlayer videoPlayer = null;// 视频播放器
	// 大图模式顶栏
	private LinearLayout busyLayout = null;
	private Button confirmButton = null;
	private LinearLayout selectionBar = null;
	private ImageButton backButton = null;// 返回按钮
	private TextView countText = null;
	private ImageButton shareButton = null;// 分享按钮
	private ImageButton deleteButton = null;
	// 上一张、下一张按钮
	private FrameLayout overlayLayout = null;// 上一张、下一张按钮外围Layout
	private ImageButton previousButton = null, moreButton = null;
	private Space spacer = null;
	// 大图模式下方Layout
	private LinearLayout bottomNormalLayout = null;
	private ImageButton viewTypeButton = null;
	private ImageButton deleteButton2 = null;
	private ImageButton cropButton = null;
	private ImageButton dragButton = null;// 拖动
	private TextView emptyText = null;
	private TextView nameText = null;
	private TextView editLabel = null;
	private TextView dateView = null;
	private LinearLayout exifBar = null, mapBar = null, editContainer = null, commentBar = null;
	// 更多设置Layout
	private LinearLayout footerBar = null;// 更多设置的Layout
	private ImageButton closeButton = null;// 更多设置的关闭按钮
	private ListView listView = null;// 更多设置的列表
	private TextView emptyText2 = null;
	private MoreSettingAdapter helperState = null;
	private FrameLayout overlayFrame = null;
	private PopupWindow memoryFullPopup = null;// 空间不足弹出
	private PopupWindow confirmPopup = null;
	private static int pageSize = 500;
	private TabLayout tabLayout;
	private ImageButton actionButton;
	protected boolean hasPlayed = false;
	private ArrayList<String> fileNames = null;
	private ArrayList<String> fileSizes = null;
	protected boolean isPlayerPrepared = false;
	protected PowerManager.WakeLock wakeLock = null;
	
	private void showMemoryFullDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.style_memory_full_layout, null);
		LinearLayout root = (LinearLayout)dialogView.findViewById(R.id.LL_MemoryFullLayout);
		root.setVisibility(View.VISIBLE);
		// 防穿透
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		Button cancel = (Button)dialogView.findViewById(R.id.B_ui_MemoryFullConfirm);
		cancel.setOnClickListener(buttonClickListener);
		// -1 for both width and height is MATCH_PARENT, so the popup covers the whole window. This
		// must run before setMemoryFullPopupShown or isMemoryFullPopupShowing, which use the popup
		// without a null check.
		memoryFullPopup = new PopupWindow(dialogView, -1, -1);
	}
	
	protected void setMemoryFullPopupShown(boolean show) {
		if (show) {
			memoryFullPopup.showAtLocation(overlayFrame, Gravity.CENTER, 0, 0);
		} else {
			memoryFullPopup.dismiss();
		}
	}
	
	protected boolean isMemoryFullPopupShowing() {
		return memoryFullPopup.isShowing();
	}
	
	protected boolean hasLowDownloadSpace() {
		long sdCardFreeSpace = Logger.getAvailableSize(StoragePaths.mediaDirSlash);
		logMessage("dlAvailableSize: " + sdCardFreeSpace, 3);
		// The threshold is 51 MiB, which is 53,477,376 bytes. It fits in int, so no long literal
		// is needed.
		return sdCardFreeSpace < 51*1024*1024;
	}
	
	protected boolean hasLowMoveSpace() {
		long sdCardFreeSpace =  Logger.getAvailableSize(StoragePaths.mediaDirSlash);
		logMessage("dlAvailableSize: " + sdCardFreeSpace, 3);
		// The move check needs 55 MiB (57,671,680 bytes), a slightly higher floor than the
		// download check.
		return sdCardFreeSpace < 55*1024*1024;
	}
	
	/**
	 * 判断剩余空间是否不足以容下当前文件(两倍大小另加50MB)
	 * @return: boolean
	 */
	protected boolean hasInsufficientSpaceForFile() {
		// Needs twice the file size plus 50 MiB free. For example, a 100 MiB file needs at least
		// 250 MiB. The 2L keeps the product in long, so large sizes cannot overflow int.
		long fileSize = 2L*galleryState.settings.getFileSize(galleryState.currentIndex);
		long sdCardFreeSpace = -1;
		// 根据保存模式
		switch (galleryState.speed) {
		case 1:
			sdCardFreeSpace = Logger.getAvailableSize(StoragePaths.mediaDirSlash, -1);
			break;
		case 2:
			sdCardFreeSpace = Logger.getAvailableSize(galleryState.title, -1);
			break;
		default:
			logMessage("Error database select mode:" + galleryState.speed, 0);
			break;
		}
		logMessage("dlAvailableSize: " + sdCardFreeSpace, 3);
		return sdCardFreeSpace < fileSize + 50*1024*1024;
	}
	
	/**
	 * 按当前播放位置更新进度条
	 * @return: void
	 */
	protected void updateVrSeekBar() {
		logMessage("GallerySingle_update360PlayerSeekBar", 0);
		// Negative positions are clamped to 0, so the seek bar never receives a value below zero.
		int curTime = videoPlayer.getCurrentPosition() >= 0 ? videoPlayer.getCurrentPosition() : 0;
		seekToPosition(curTime);
	}
	
	/**
	 * 初始化更多设置面板
	 * @return: void
	 */
	private void initMoreSettingPanel() {
		footerBar = (LinearLayout)findViewById(R.id.LL_ui_singleview_MoreSettingTopLayout);
		closeButton = (ImageButton)findViewById(R.id.IB_ui_singleview_MoreSettingReturn);
		listView = (ListView)findViewById(R.id.LV_ui_singleview_MoreSettingListView);
		emptyText2 = (TextView)findViewById(R.id.TV_ui_singleview_MoreSetting);
		
		// The title font is a thirty-fifth of the screen height, for example 1920/35 = 54 px,
		// converted to sp.
		int fontSize = DimensionUtil.pxToSp(this, (screenHeight/35));
		emptyText2.setTextSize(fontSize);
		emptyText2.setText(R.string.more_setting);
		closeButton.setImageResource(R.drawable.system_close_white);
		// The adapter is built with 0 or 3 depending on canShowPrompt, so this flag must be set
		// before the panel is initialised.
		if(canShowPrompt){
			helperState = new MoreSettingAdapter(this, 0);
		}else {
			helperState = new MoreSettingAdapter(this, 3);
		}
		listView.setAdapter(helperState);
		listView.setSelector(R.color.transparent);
		footerBar.setVisibility(View.INVISIBLE);
		closeButton.setOnClickListener(buttonClickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Branches on the item id, not the position, so it depends on the ids the adapter
				// reports.
				switch((int)id) {
					case 0:
						setMoreSettingVisible(false);
						// pauseVideo stops playback, and resumeVideo only refreshes the play
						// button, so the button matches the paused state before the save starts.
						if (videoPlayer.isPlaying()) {
							pauseVideo();
							resumeVideo();
						}
						// Uses the 55 MiB move threshold. When space is short, the popup replaces
						// the busy state and no code is sent.
						if (hasLowMoveSpace()) {
							setMemoryFullPopupShown(true);
						} else {
							setSavingFilesBusy(true);
							sendAidCode(20512);
						}
						break;
					case 1:
						showAllWidgets(true);
						setMoreSettingVisible(false);
						toggleVrMode();
						break;
					case 2:
						showAllWidgets(false);
						setMoreSettingVisible(false);
						// Mode 1 offers the move-to-SD-card dialog and every other mode offers
						// move-to-phone. Both share the same cancel code.
						if (galleryState.speed == 1) {
							DialogHelper.showTwoButtonDialog(context, true, true, false,
									getResources().getString(R.string.move),
									getResources().getString(R.string.single_move_to_sdcard_dialog),
									new String[]{getResources().getString(R.string.cancel),
												 getResources().getString(R.string.ok)},
									new int[]{9135,
											  9132});
						} else {
							DialogHelper.showTwoButtonDialog(context, true, true, false, 
									getResources().getString(R.string.move),
									getResources().getString(R.string.single_move_to_phone_dialog),
									new String[]{getResources().getString(R.string.cancel),
												 getResources().getString(R.string.ok)},
									new int[]{9135, 
											  9133});
						}
						break;
					case 3:
						showAllWidgets(false);
						setMoreSettingVisible(false);
						sendUiMessage(9088, 0);
						break;
				}
			}
		});
	}
	
	/**
	 * show or hide all tools or controls by different situations
	 * @param bShow
	 * @return: void
	 */
	protected void showAllWidgets(boolean bShow) {
		if (bShow) {
			int lFileType = galleryState.settings.getFileType(galleryState.currentIndex);
			logMessage("showAllWidget, lFileType:" + lFileType + ", bShow:" + bShow, 2);
			// Type -1 only hides the media controller, 0 is an image and 1 is a video. Any other
			// type changes nothing.
			if (lFileType == -1) {
				setMediaControllerHidden(true);
			} else if (lFileType == 0) { // image
				// In mode 3, images show the top bar but no bottom bar. The arrows stay hidden
				// because setPrevNextVisible ignores the flag in that mode.
				if (galleryState.speed != 3) {
					setAllInfoVisible(true);
				} else {
					showControlsForMode3();
				}
			} else if (lFileType == 1) { // video
				showControlsForVideo();
				// Quality 3 keeps the media controller hidden even for video.
				if (galleryState.quality != 3) {
					setMediaControllerHidden(false);
				}
			}
		} else {
			setInfoVisible(false, false, false);
			setMediaControllerHidden(true);
		}
	}
	
	/**
	 * 设置视频控制器是否隐藏
	 * @return: void
	 */
	protected void setMediaControllerHidden(boolean bHide) {
		videoPlayer.setMediaControllerHide(bHide);
	}
	
	protected void seekToStart() {
		videoPlayer.seekTo(0);
		videoPlayer.setSeekBarProgress(0);
	}
	
	protected void seekToPosition(int nPosition) {
		videoPlayer.seekTo(nPosition);
		videoPlayer.setSeekBarProgress(nPosition);
	}
	
	protected void resumeVideo() {
		videoPlayer.refreshPlayButton();
	}
	
	protected void pauseVideo() {
		// Does nothing when no player has been set. The stop and release methods below do the
		// same.
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
	}
	
	protected void stopVideo() {
		if (videoPlayer != null) {
			videoPlayer.stopPlayback();
		}
	}
	
	protected void destroyVideo() {
		if (videoPlayer != null) {
			videoPlayer.release();
		}
	}
	
	private void checkVideoFileExists() {
		String path = galleryState.settings.getFilePath(galleryState.currentIndex);
		// A null path skips the check. The flag makes sure only the first missing file sends the
		// message while the flag stays set.
		if (path != null) {
			if (!(new File(path).exists())) {
				setProtectLayoutVisible(true);
				if (!videoMissingNotified) {
					videoMissingNotified = true;// 标记已经提醒过了
					sendUiMessage(9139, 0);
				}
			}
		}
	}
	
	protected void startVideoIfAvailable() {
		if (videoPlayer != null) {
			String path = galleryState.settings.getFilePath(galleryState.currentIndex);
			int lFileType = galleryState.settings.getFileType(galleryState.currentIndex);
			if (!(new File(path).exists())) {
				setProtectLayoutVisible(true);
				if (!videoMissingNotified) {
					videoMissingNotified = true;// 标记已经提醒过了
					sendUiMessage(9139, 0);
				}
			} else {
				// Only videos are started. An existing image file needs nothing here.
				if (lFileType == 1) {
					videoPlayer.start();
					resumeVideo();
				}
			}
		}
	}
	
	/**
	 * Entering this mode forces sensor landscape. The width and height are passed swapped for that
	 * orientation. The current interactive mode is saved in bufferPercent so exitVrViewMode can
	 * restore it.
	 */
	protected void toggleVrMode() {
		if (helperState.isVrOn()) {
			setMoreSettingVrSwitch(false);
			applyOrientation();
			sendUiCode(9138);
			helperState.refresh();
			refreshInteractiveMode();
		} else {
			showControlsForVideo();
			if (galleryState.settings.getFileType(galleryState.currentIndex) == 1) {
				setMediaControllerHidden(false);
			}
			setMoreSettingVrSwitch(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			vrOrientation = 2;
			videoPlayer.setScreenSize(screenHeight, screenWidth);
			galleryState.bufferPercent = videoPlayer.getInteractiveMode();
			sendUiCode(9137);
			helperState.refresh();
		}
	}
	
	protected void setMoreSettingVrSwitch(boolean bOn) {
		logMessage("setMoreSettingVRSwitch:" + bOn, 0);
		helperState.setVrOn(bOn);
		helperState.refresh();
	}
	
	/**
	 * The parameter means "disable": true greys everything out. An image alpha of 100/255 is about
	 * 0.4, which matches the label alpha.
	 */
	private void setBottomControlsEnabled(boolean disable) {
		if (disable) {
			// View type
			exifBar.setEnabled(false);
			viewTypeButton.setEnabled(false);
			viewTypeButton.setImageAlpha(100);
			emptyText.setAlpha(0.4f);
			// Snapshot
			mapBar.setEnabled(false);
			deleteButton2.setEnabled(false);
			deleteButton2.setImageAlpha(100);
			nameText.setAlpha(0.4f);
			// Edit
			editContainer.setEnabled(false);
			cropButton.setEnabled(false);
			cropButton.setImageAlpha(100);
			editLabel.setAlpha(0.4f);
		} else {
			// View type
			exifBar.setEnabled(true);
			viewTypeButton.setEnabled(true);
			viewTypeButton.setImageAlpha(255);
			emptyText.setAlpha(1f);
			// Snapshot
			mapBar.setEnabled(true);
			deleteButton2.setEnabled(true);
			deleteButton2.setImageAlpha(255);
			nameText.setAlpha(1f);
			// Edit
			editContainer.setEnabled(true);
			cropButton.setEnabled(true);
			cropButton.setImageAlpha(255);
			editLabel.setAlpha(1f);
		}
		
	}
	
	/**
	 * Taking max and min gives landscape dimensions whatever the current rotation. For example,
	 * 1080x1920 becomes 1920x1080.
	 */
	protected void enterVrViewMode() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = Math.max(metrics.widthPixels, metrics.heightPixels);
		int height = Math.min(metrics.widthPixels, metrics.heightPixels);
		videoPlayer.setScreenSize(width, height);
		videoPlayer.setViewMode(1);
		videoPlayer.setVrEnabled(true);
		// errorCode 1 marks this view mode. setInfoVisible checks it to keep the bottom bar
		// hidden.
		galleryState.errorCode = 1;
		setInteractiveMode(3);
		setMoreSettingVisible(false);
	}
	
	protected void exitVrViewMode() {
		videoPlayer.setViewMode(0);
		videoPlayer.setVrEnabled(false);
		galleryState.errorCode = 0;
		// Restores the display mode saved in bufferPercent when the mode was entered.
		setDisplayMode(toDisplayMode(galleryState.bufferPercent));
		setMoreSettingVisible(false);
		showAllWidgets(true);
	}
	
	/**
	 * Does nothing when enable is false. The default branch requests sensor portrait but records
	 * plain PORTRAIT, so lastOrientation ends as one of the two portrait values.
	 */
	protected void unlockOrientation(boolean enable) {
		if (enable) {
			switch (lastOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
	}
	
	/**
	 * 初始化底部操作栏
	 * @return: void
	 */
	private void initBottomLayout() {
		bottomNormalLayout = (LinearLayout)findViewById(R.id.LL_ui_singleview_BottomNormalLayout);
		viewTypeButton = (ImageButton)findViewById(R.id.IB_ui_singleview_btnViewType);
		deleteButton2 = (ImageButton)findViewById(R.id.IB_ui_singleview_btnSnapshot);
		cropButton = (ImageButton)findViewById(R.id.IB_ui_singleview_btnEdit);
		dragButton = (ImageButton)findViewById(R.id.IB_ui_singleview_btnDrag);
		emptyText = (TextView)findViewById(R.id.TV_ui_singleview_btnViewType);
		nameText = (TextView)findViewById(R.id.TV_ui_singleview_btnSnapshot);
		editLabel = (TextView)findViewById(R.id.TV_ui_singleview_btnEdit);
		dateView = (TextView)findViewById(R.id.TV_ui_singleview_btnDrag);
		exifBar = (LinearLayout)findViewById(R.id.LL_ui_singleview_LayoutViewType);
		mapBar = (LinearLayout)findViewById(R.id.LL_ui_singleview_LayoutSnapshot);
		editContainer = (LinearLayout)findViewById(R.id.LL_ui_singleview_LayoutEdit);
		commentBar = (LinearLayout)findViewById(R.id.LL_ui_singleview_LayoutDrag);
		// 初始化隐藏
		bottomNormalLayout.setVisibility(View.INVISIBLE);
		bottomNormalLayout.setBackgroundColor(getResources().getColor(R.color.blackt75));
		deleteButton2.setImageResource(R.drawable.gallery_bottom_snapshot);
		
		// The label font is a thirtieth of the screen width, for example 1080/30 = 36 px before
		// conversion to sp. Only the snapshot label is sized per device model, using 0.8 of that
		// size as the max width and icon size.
		int smallfont = DimensionUtil.pxToSp(this, (screenWidth/30));
		int deviceName = CameraSettings.getModel();
		emptyText.setTextSize(smallfont);
		DimensionBuilder builder = new DimensionBuilder(smallfont).setMaxWidth((int)(smallfont * 0.8)).setIconSize((int)(smallfont * 0.8));
		nameText.setTextSize(builder.getDimension(deviceName));
		editLabel.setTextSize(smallfont);
		dateView.setTextSize(smallfont);
		
		updateModeButtons();
		// 各按钮的点击监听
		viewTypeButton.setOnClickListener(buttonClickListener);
		deleteButton2.setOnClickListener(buttonClickListener);
		cropButton.setOnClickListener(buttonClickListener);
		dragButton.setOnClickListener(buttonClickListener);
		// 各个layout的监听
		exifBar.setOnClickListener(layoutClickListener);
		mapBar.setOnClickListener(layoutClickListener);
		editContainer.setOnClickListener(layoutClickListener);
		commentBar.setOnClickListener(layoutClickListener);
		// Consumes touches on the bar's background so they do not fall through to the image
		// underneath. The child buttons still get their own clicks.
		bottomNormalLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
	}
	
	protected void setAllInfoVisible(boolean bVisible) {
		setInfoVisible(bVisible, bVisible, bVisible);
	}
	
	protected void showControlsForVideo() {
		setInfoVisible(true, false, true);
	}
	
	protected void showControlsForMode3() {
		setInfoVisible(true, false, true);
	}
	
	protected void setInfoVisible(boolean bTop, boolean bBottom, boolean bPreAndNext) {
		logMessage("UI_ShowInformation " + bTop + " " + bBottom + " " + bPreAndNext + " " + galleryState.autoStart, 4);
		// 全屏时相册的显示逻辑
		if (bTop) {
			galleryState.autoStart = true;// 显示顶底部bar
		} else {
			galleryState.autoStart = false;// 隐藏顶底部bar
		}
		setTopLayoutVisible(bTop);
		// In mode 1 the bottom bar stays hidden whatever bBottom says.
		if (galleryState.errorCode == 1) { // VR模式下不显示底栏
		    setBottomLayoutVisible(false);
		} else {
			if (bBottom) {
				setBottomLayoutVisible(true);
			} else {
				setBottomLayoutVisible(false);
			}
		}
		if (bPreAndNext) {
			setPrevNextVisible(true);
		} else {
			setPrevNextVisible(false);
		}
	}
	
	protected void setMoreSettingVisible(boolean bVisible) {
		if (footerBar != null) {
			if (bVisible) {
				footerBar.setVisibility(View.VISIBLE);
			} else {
				footerBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected boolean isMoreSettingVisible() {
		// Null-safe, so it returns false before initMoreSettingPanel has run.
		return (footerBar != null && footerBar.getVisibility() == View.VISIBLE);
	}
	
	protected boolean isAnyOverlayShowing() {
		return (isMoreSettingVisible() || DialogHelper.isShowing(this) || isBusyShowing() || isSavingFiles() || isWeiboUploading());
	}
	
	/**
	 * 设置大图显示时的顶栏是否显示
	 * @param bVisible
	 * @return: void
	 */
	protected void setTopLayoutVisible(boolean bVisible) {
		logMessage("GallerySingle_SetTopLayoutVisible: " + bVisible, 3);
		if (bVisible) {
			// While both busyLayout and confirmButton are on screen, the top bar stays hidden even
			// when asked to show. The arrows and the bottom bar follow the same rule.
			if (busyLayout.isShown() && confirmButton.isShown()) {
				selectionBar.setVisibility(View.INVISIBLE);
			} else {
				selectionBar.setVisibility(View.VISIBLE);
			}
		} else {
			selectionBar.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void updatePrevNextArrows() {
		// Arrow visibility is refreshed only while their container is visible. Otherwise the
		// buttons keep their last state.
		if (overlayLayout.getVisibility() == View.VISIBLE) {
			if (hasValidSampleEntry()) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.INVISIBLE);
			}
			if (hasValidEditEntry()) {
				moreButton.setVisibility(View.VISIBLE);
			} else {
				moreButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 设置大图显示时的上一张，下一张按钮是否显示
	 * @param bVisible
	 * @return: void
	 */
	protected void setPrevNextVisible(boolean bVisible) {
		// In mode 3 the arrows are always hidden, and the per-arrow refresh is skipped.
		if (galleryState.speed == 3) {
			overlayLayout.setVisibility(View.INVISIBLE);
		} else {
			if (bVisible) {
				if (busyLayout.isShown() && confirmButton.isShown()) {
					overlayLayout.setVisibility(View.INVISIBLE);
				} else {
					overlayLayout.setVisibility(View.VISIBLE);
				}
			} else {
				overlayLayout.setVisibility(View.INVISIBLE);
			}
			updatePrevNextArrows();
		}
	}
	
	/**
	 * 设置大图显示时的底栏是否显示
	 * @param bVisible
	 * @return: void
	 */
	protected void setBottomLayoutVisible(boolean bVisible) {
		logMessage("GallerySingle_SetBottomLayoutVisible: " + bVisible, 3);
		if (bVisible) {
			if (busyLayout.isShown() && confirmButton.isShown()) {
				bottomNormalLayout.setVisibility(View.INVISIBLE);
			} else {
				bottomNormalLayout.setVisibility(View.VISIBLE);
			}
		} else {
			bottomNormalLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void loadItem(int index) {
		// Local files load with a text height of 0 and other files with 20.
		if (galleryState.settings.isLocalFile(index)) {
			loadGalleryItem(index, 0);
		} else {
			loadGalleryItem(index, 20);
		}
	}
	
	/**
	 * 加载图片并显示
	 * @param position
	 * @return: void
	 */
	protected void loadGalleryItem(int position, int textHeight) {
		// The scroller is looked up again on every load. A new display listener replaces the
		// previous one each call.
		thumbnailScroller = (SingleHorizontalScrollView)findViewById(R.id.LHSV_ui_singleview_ImageView);
		
		GalleryLifecycleListener.ImageParams params = new GalleryLifecycleListener.ImageParams();
		params.screenWidth = screenWidth;
		params.screenHeight = screenHeight;
		params.scroller = thumbnailScroller;
		params.videoPlayer = videoPlayer;
		params.settings = galleryState.settings;
		params.currentImageListener = currentImageListener;
		params.mainImageLoadListener = mainImageLoadListener;
		galleryDisplay = new GalleryLifecycleListener(this);
		galleryDisplay.attach(this);
		galleryDisplay.load(params, position, textHeight);
		// The top bar buttons follow galleryState.currentIndex. The sample view needs a local file
		// that is not yet uploaded.
		int fileType = galleryState.settings.getFileType(galleryState.currentIndex);
		boolean isLocalSample = galleryState.settings.isLocalFile(galleryState.currentIndex);
		boolean uploaded = galleryState.settings.isUploaded(galleryState.currentIndex);
		boolean displaySample = isLocalSample && !uploaded;
		updateTopLayoutButtons(fileType, displaySample);
		thumbnailScroller.setEnableScrolling(true);
	}
	
	/**
	 * thumbnailScroller stays null until loadGalleryItem has run at least once.
	 */
	protected void disableImageScroll() {
		thumbnailScroller.disableScroll();
	}
	
	protected void enableImageScroll() {
		thumbnailScroller.enableScroll();
	}
	
	protected void cancelGalleryTasks() {
		if (galleryDisplay != null) {
			galleryDisplay.cancel();
		}
	}
	
	/**
	 * galleryDisplay is null until loadGalleryItem has run, so this and preloadGalleryItem need a
	 * prior load.
	 */
	protected void refreshGalleryItem(int position) {
		galleryDisplay.refresh(position);
	}
	
	protected void preloadGalleryItem(int position) {
		galleryDisplay.preload(position);
	}
	
	private void initPrevNextButtons() {
		overlayLayout = (FrameLayout)findViewById(R.id.FL_ui_singleview_btnPreAndNext);
		previousButton = (ImageButton)findViewById(R.id.IB_ui_singleview_Previous);
		moreButton = (ImageButton)findViewById(R.id.IB_ui_singleview_Next);
		spacer = (Space)findViewById(R.id.Space_Anchor);
		previousButton.setOnClickListener(buttonClickListener);
		moreButton.setOnClickListener(buttonClickListener);
		overlayLayout.setVisibility(View.INVISIBLE);
		// Icons are a twentieth of the screen height, for example 1920/20 = 96 px. Each arrow
		// keeps a fifteenth of the width (72 px at 1080) from its outer edge.
		int imageSize = screenHeight / 20;// 前后图标大小的设置
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
		lp.setMargins(0, 0, screenWidth / 15, 0);
		moreButton.setLayoutParams(lp);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(imageSize, imageSize);
		lp2.setMargins(screenWidth / 15, 0, 0, 0);
		previousButton.setLayoutParams(lp2);
		previousButton.setImageResource(R.drawable.gallery_arrowleft);
		moreButton.setImageResource(R.drawable.gallery_arrowright);
	}
	
	/**
	 * 初始化大图显示时的顶栏
	 * @return: void
	 */
	private void initTopLayout() {
		selectionBar = (LinearLayout)findViewById(R.id.LL_ui_singleview_TopLayout);
		selectionBar.setVisibility(View.INVISIBLE);
		countText = (TextView)findViewById(R.id.TV_ui_singleview_information);
		// The information text is a forty-fourth of the screen height, for example 1920/44 = 43
		// px, converted to sp.
		int fontSize = DimensionUtil.pxToSp(this, (screenHeight/44));
		countText.setTextSize(fontSize);
		countText.setGravity(Gravity.CENTER_VERTICAL);
		countText.setTextColor(Color.WHITE);
		countText.setVisibility(View.VISIBLE);
		backButton = (ImageButton)findViewById(R.id.IB_ui_singleview_btnReturn);
		shareButton = (ImageButton)findViewById(R.id.IB_ui_singleview_btnShareTab);
		deleteButton = (ImageButton)findViewById(R.id.IB_ui_singleview_btnMoreTab);
		backButton.setOnClickListener(buttonClickListener);
		shareButton.setOnClickListener(buttonClickListener);
		deleteButton.setOnClickListener(buttonClickListener);
		// Same touch-swallowing as the bottom bar, so taps on empty parts of the top bar do not
		// reach the image.
		selectionBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		backButton.setImageResource(R.drawable.settings_top_back);
		shareButton.setImageResource(R.drawable.gallery_top_share_white);
		deleteButton.setImageResource(R.drawable.gallery_top_more);
		backButton.setVisibility(View.VISIBLE);
	}
}
