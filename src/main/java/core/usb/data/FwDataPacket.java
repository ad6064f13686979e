/*
 * Public fields carry one chunk's bytes, with its part index, part count and size and transfer
 * counters.
 */
package core.usb.data;

/** One chunk of a firmware image sent to the camera (command 18528). */
public class FwDataPacket {
    public byte[] data;
    public int totalPart;
    public int partId;
    public int totalSize;
    public int transferSize;
    public int transferId;
}
