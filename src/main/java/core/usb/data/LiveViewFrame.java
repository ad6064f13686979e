/*
 * Pairs a type string with its FrameData. The constructor stores both references as given, with no
 * checks.
 */
package core.usb.data;

import GeneralFunction.video.FrameData;

/** A live-view frame from the camera: type "V" video (H.264) or "A" audio, and its data. */
public class LiveViewFrame {
    public String type;
    public FrameData buffer;

    public LiveViewFrame(String type, FrameData buffer) {
        this.type = type;
        this.buffer = buffer;
    }
}
