/*
 * supportsLandscape compares the mode with two fixed values. Any other number, including unknown
 * or negative modes, returns false.
 */
package ui_Controller.common;

/**
 * Which gallery modes may turn to landscape: the single view opened from the grid (1059) and the
 * 360 player (1056). The grid (1040) stays in portrait.
 */
public class ModeUtil {

    public static boolean supportsLandscape(int mode) {
        return mode == 1059 || mode == 1056;
    }
}
