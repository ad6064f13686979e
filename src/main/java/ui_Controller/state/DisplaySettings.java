/*
 * Flat set of display and capture settings with no methods. AppState.reset() puts a new instance
 * in place, so every field goes back to the defaults declared here.
 */
package ui_Controller.state;

public class DisplaySettings {

	/**
	 * The layout and screen sizes and layoutMode have no initializer, so they start at 0 and
	 * layoutReady starts at false.
	 */
	public int layoutWidth;
	public int layoutHeight;
	public int layoutMode;
	public boolean layoutReady;
	public int screenWidth;
	public int screenHeight;
	public int textSize = 0;
	public int lineWidth = 0;
	public int lineColor = 0;
	public boolean busy = false;
	public boolean showTimer = false;
	public boolean sdCardMounted = false;
	public int iconSize = 0;
	public int iconMargin = 0;
	public int iconColor = 0;
	public int barHeight = 0;
	public int barColor = 0;
	public int dotSize = 0;
	/**
	 * dotCount and shadowAlpha start at 1, unlike most nearby values, which start at 0.
	 */
	public int dotCount = 1;
	public int shadowDepth = 0;
	public int shadowAlpha = 1;
	public int overlayOpacity = 0;
	public boolean updateAvailable = false;
	public boolean landscape = false;
	public boolean fullScreen = false;
	public int cornerRadius = 0;
	/**
	 * labelNames starts null while the text fields start as empty strings, so check it before
	 * indexing.
	 */
	public String[] labelNames = null;
	public boolean vibrate = false;
	public int rowSpacing = 0;
	public int maxLines = 3;
	public int fadeSpeed = 6;
	public int clipLeft = 0;
	public int clipTop = 0;
	public int zoomCenterX = 0;
	/**
	 * zoomFactor starts at 1; densityLevel, sharpness and blurLevel start at 2, and contrastLevel
	 * at 1.
	 */
	public int zoomFactor = 1;
	public int offsetX = 0;
	public int densityLevel = 2;
	public int offsetY = 0;
	public int rotationSteps = 0;
	public int gammaLevel = 0;
	public int sharpness = 2;
	public int blurLevel = 2;
	public int contrastLevel = 1;
	public int hueShift = 0;
	/**
	 * Starts at -1, which is outside any array index.
	 */
	public int selectedIndex = -1;
	public String fontName = "";
	public boolean showHint = false;
	public boolean highlight = false;
	public boolean tapToFocus = false;
	public boolean liveView = false;
	public boolean useFlash = false;
	public String titleText = "";
	public String subtitleText = "";
	public String footerText = "";
	public int sampleRate = 0;
	public int bitRate = 0;
	public int frameRate = 0;
	public boolean hasBorder = false;
	public boolean hasShadow = false;
	public int selectedOption = 0;
	public int selectedSubOption = 0;
}
