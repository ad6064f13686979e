/*
 * Maps app-side setting indexes to camera command values and clamps every input, so an
 * out-of-range row never throws. Table lookups clamp the index to the table's ends, and numeric
 * settings clamp the value itself. Each method is a pure function of its argument.
 */
package common.message;

/**
 * Turns a setting as the app keeps it (a menu row, a toggle) into the value the camera takes in
 * its commands.
 */
public class ValueConverter {

    private static final int[] VIDEO_RESOLUTIONS = {1920, 1280};       // 1920x960, 1280x640
    private static final int[] PHOTO_RESOLUTIONS = {5376, 3840};       // 5376x2688, 3840x1920
    private static final int[] LIVE_VIEW_RESOLUTIONS = {1280, 1920};   // 1280x640, 1920x960
    private static final int[] TIMELAPSE_FPS = {1, 2, 5, 10};

    private static int pick(int[] values, int index) {
        // Clamps the index into the table: -1 gives the first entry and 9 gives the last. For
        // example, toVideoResolution(5) gives 1280.
        return values[Math.max(0, Math.min(index, values.length - 1))];
    }

    public static int toVideoResolution(int row) {
        return pick(VIDEO_RESOLUTIONS, row);
    }

    public static int toPhotoResolution(int row) {
        return pick(PHOTO_RESOLUTIONS, row);
    }

    public static int toLiveViewResolution(int mode) {
        return pick(LIVE_VIEW_RESOLUTIONS, mode);
    }

    public static int toFps(int timelapse) {
        // Values 0..3 give 1, 2, 5 and 10 fps; anything larger gives 10.
        return pick(TIMELAPSE_FPS, timelapse);
    }

    /** Toggle 1 is on. */
    public static int toShutterSound(int toggle) {
        // Any toggle other than 1, including 2 or -1, counts as off.
        return toggle == 1 ? 1 : 0;
    }

    /** 0 is no logo, 1 to 4 the logos. */
    public static int toWaterMark(int logo) {
        return Math.max(0, Math.min(logo, 4));
    }

    /** EV rows 0..12 are -2.0 EV to +2.0 EV in steps of 1/3, sent in tenths of an EV. */
    public static int toEvb(int row) {
        // Multiplies as int, divides as float, then rounds. Row 0 gives -20, row 7 gives 3 (3.33),
        // row 8 gives 7 (6.67) and row 12 gives 20. Rows above 12 count as 12.
        return Math.round((Math.max(0, Math.min(row, 12)) - 6) * 10 / 3f);
    }

    public static int toWhiteBalance(int row) {
        // Within 0..4 the row passes through unchanged; outside that range it is clamped.
        return Math.max(0, Math.min(row, 4));
    }

    public static int toFilter(int row) {
        return Math.max(0, Math.min(row, 5));
    }

    public static int toDateStamp(boolean on) {
        return on ? 1 : 0;
    }
}
