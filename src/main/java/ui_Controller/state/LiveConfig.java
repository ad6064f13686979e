package ui_Controller.state;

import ui_Controller.config.PresetOptions.LivePlatform;

/** The live platform chosen and the texts kept per platform (the defaults, and the user's presets). */
public class LiveConfig {
	public LivePreset defaultPreset = new LivePreset();
	public LivePreset weiboPreset = new LivePreset();
	public LivePreset youtubePreset = new LivePreset();
	public LivePlatform livePlatform = LivePlatform.LIVE_PLATFORM_WEIBO;
}
