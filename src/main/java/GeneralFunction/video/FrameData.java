/*
 * Holds a frame buffer whose first size bytes are valid; the array itself may be longer. The
 * constructor and setData keep the caller's array itself, not a copy. release empties the frame
 * but leaves timestamp as it was.
 */
package GeneralFunction.video;

/** One encoded frame: its bytes, the valid length and its time stamp in ms. */
public class FrameData {
    public int size;
    public long timestamp;
    private byte[] data;

    public FrameData(byte[] data, int size, long timestamp) {
        this.data = data;
        this.size = size;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** The frame is done with: its bytes are dropped. */
    public void release() {
        // After this, getData returns null and size is 0, so a released frame carries no bytes.
        data = null;
        size = 0;
    }
}
