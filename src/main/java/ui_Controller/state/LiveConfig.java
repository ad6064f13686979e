/*
 * Holds three PlatformDraft presets, each created with the config so none starts null, and the
 * chosen live platform.
 */
package ui_Controller.state;

import ui_Controller.config.PresetOptions.LivePlatform;

/** The live platform chosen and the texts kept per platform (the defaults, and the user's presets). */
public class LiveConfig {
	public PlatformDraft defaultPreset = new PlatformDraft();
	public PlatformDraft weiboPreset = new PlatformDraft();
	public PlatformDraft youtubePreset = new PlatformDraft();
	public LivePlatform livePlatform = LivePlatform.LIVE_PLATFORM_WEIBO;
}
