/*
 * Fixed option tables: durations and levels as numeric strings, labels as display texts, plus the
 * live platforms.
 */
package ui_Controller.config;

public class PresetOptions {

	public final static String durations[] = {
		"3", "5", "10", "30"
    };

	public final static String levels[] = {
		"1", "2", "3"
    };

	public final static String labels[] = {
		"10 sec","30 sec", "1 min", "2 min"
    };

	public enum LivePlatform {
		LIVE_PLATFORM_WEIBO,
		LIVE_PLATFORM_YOUTUBE
    }
}
