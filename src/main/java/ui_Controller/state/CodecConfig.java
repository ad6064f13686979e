/*
 * Holds four fixed byte arrays and has no logic. The arrays are public static and not final, so a
 * write by any caller changes the contents for every reader.
 */
package ui_Controller.state;

public class CodecConfig {

    /**
     * dataA is 21 bytes long.
     */
    public static byte[] dataA = {(byte) -34, (byte) 2, (byte) 0, (byte) 76, (byte) 97, (byte) 118, (byte) 99, (byte) 53, (byte) 54, (byte) 46, (byte) 54, (byte) 48, (byte) 46, (byte) 49, (byte) 48, (byte) 48, (byte) 0, (byte) 2, (byte) 48, (byte) 64, (byte) 14 };
    /**
     * dataB is 4 bytes long.
     */
    public static byte[] dataB = {(byte) 1, (byte) 24, (byte) 32, (byte) 7 };
    /**
     * spsPps1280x720 and spsPps1280x640 are both 27 bytes and share their first nine and last eight bytes.
     */
    public static byte[] spsPps1280x720 = {(byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 103, (byte) 100, (byte) 0, (byte) 40, (byte) -84, (byte) -20, (byte) 5, (byte) 0, (byte) 91, (byte) -90, (byte) -32, (byte) 32, (byte) 32, (byte) 32, (byte) 64, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 104, (byte) -50, (byte) 56, (byte) -80 };
    /**
     * Because of the shared head and tail, this array differs from spsPps1280x720 only at indices
     * 9 through 18, which is ten bytes.
     */
    public static byte[] spsPps1280x640 = {(byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 103, (byte) 100, (byte) 0, (byte) 40, (byte) -84, (byte) -76, (byte) 2, (byte) -128, (byte) 40, (byte) -45, (byte) 112, (byte) 16, (byte) 16, (byte) 16, (byte) 32, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 104, (byte) -50, (byte) 56, (byte) -80 };

}
