/*
 * Holds the viewer screen's state: display and playback values, the current source and path,
 * per-tab grid positions, id lists for sharing and moving, and the grid and strip adapters.
 * SessionState creates one as viewState, and AppState.reset() replaces the SessionState, so a
 * reset renews all of this. After construction, zoomLevel is 1 and playbackState holds a new
 * FrameInfo, whatever their declarations say.
 */
package ui_Controller.state;

import GeneralFunction.Player.player.SphericalParameter;
import GeneralFunction.ToastHelper;
import GeneralFunction.media.MediaList;
import GeneralFunction.playback.PlaybackSource;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ui_Controller.CustomWidget.grid.adapter.ThumbnailGridAdapter;
import ui_Controller.CustomWidget.thumbnail.strip.ThumbnailStrip;

public class PlayerState {

	public boolean barsVisible = true;
	public boolean showControls = true;
	public boolean showHints = true;
	public boolean moveCancelled = false;
	public boolean filesMoved = false;
	public boolean locked = false;
	public int zoomLevel = 0;
	public int brightness = 0;
	public int contrast = 0;
	public int saturation = 0;
	public int volume = 0;
	public int rotation = 0;
	public long startTimeMs = 0;
	public long endTimeMs = 0;
	public boolean looping = false;
	public int progressPercent = 0;
	public boolean seeking = false;
	public int displayMode = 2;
	public int modeIndex = 0;
	public int playerInteractiveMode = 1;
	public int playerViewType = 3;
	public int playerViewMode = 0;
	/**
	 * Declared null but set to a new FrameInfo by the constructor, so it is non-null once
	 * construction ends.
	 */
	public FrameInfo playbackState = null;
	public PlaybackSource sourceInfo = null;
	/**
	 * path and sdCardPath start null, while sharePath starts as an empty string; treat the two
	 * cases differently.
	 */
	public String path = null;
	public int videoPosition = 0;
	public boolean prepared = false;
	public SphericalParameter savedSphericalParameter = null;
	public int savedInteractiveMode = 0;
	public boolean finished = false;
	public Uri uri = null;
	public String sdCardPath = null;
	public String sdCardId = null;
	public String album = null;
	public long durationMs = 0;
	/**
	 * shareTargetList stays null until assigned, while mediaItems, currentToast and the frame id
	 * lists are created here.
	 */
	public List<SortableItem> shareTargetList = null;
	public boolean hasAudio = false;
	/**
	 * Starts at -1, which is outside any list index.
	 */
	public int selectedIndex = -1;
	public String sharePath = "";
	public MediaList mediaItems = new MediaList();
	public boolean busy = false;
	public int mediaTab = 1;
	public int offsetA = 0;
	public int gridMode = 0;
	public int offsetC = 0;
	public int offsetD = 0;
	public int offsetE = 0;
	public ArrayList<Integer> shareIds = new ArrayList<Integer>();
	public ArrayList<Integer> frameIdsB = new ArrayList<Integer>();
	public ArrayList<Integer> moveIds = new ArrayList<Integer>();
	/**
	 * The grid adapter and the three strips start null and must be assigned before use.
	 */
	public ThumbnailGridAdapter<MediaList> thumbnailAdapter = null;
	public ThumbnailStrip thumbAdapterB = null;
	public ThumbnailStrip thumbAdapterC = null;
	public ThumbnailStrip thumbAdapterD = null;
	/**
	 * Each PlayerState creates its own ToastHelper.
	 */
	public ToastHelper currentToast = new ToastHelper();
	public boolean dirty = false;
	public int currentItem = 0;
	public int countB = 0;
	public int countC = 0;
	/** First visible grid position kept per tab (phone, SD card, album). */
	public int tabOnePosition = 0;
	public int tabTwoPosition = 0;
	public int tabThreePosition = 0;

	/**
	 * Mostly repeats the field initializers. zoomLevel is the exception: it starts at 1 here, not
	 * the declared 0. displayMode, playerInteractiveMode and playerViewType are set in both places,
	 * so change both to keep them consistent.
	 */
	public PlayerState() {
		barsVisible = true;
		zoomLevel = 1;
		brightness = 0;
		contrast = 0;
		saturation = 0;
		volume = 0;
		rotation = 0;
		startTimeMs = 0;
		endTimeMs = 0;
		looping = false;
		progressPercent = 0;
		seeking = false;
		displayMode = 2;
		modeIndex = 0;
		playerInteractiveMode = 1;
		playerViewType = 3;
		playerViewMode = 0;
		playbackState = new FrameInfo();
	}

	/**
	 * Pairs a frame bitmap with its index. A null bitmap with index -1 is the starting value, set
	 * both by the initializers and again in the constructor.
	 */
	public static class FrameInfo {
		public Bitmap bitmap = null;
		public int index = -1;

		public FrameInfo() {
			bitmap = null;
			index = -1;
		}
	}
}
