/*
 * Mutable holder with public fields. Year and millisecond are ints, and the other date and time
 * parts are single bytes.
 */
package core.usb.data;

/** A date and time as the camera takes it (command 18519) and reports it (18501/18503/18517). */
public class CameraDateTime {
    public int year;
    public byte month;
    public byte day;
    public byte hour;
    public byte minute;
    public byte second;
    public int millisecond;
}
