/*
 * Converts a MessageBundle to bytes and back through DataOutputStream and DataInputStream, so
 * every number is big-endian. encode writes the Bundle values first, then up to three objects
 * found under the fixed keys DateTime, FWImage and LiveViewFrame. Only after that does it add the
 * body length prefix, taken from the finished buffer. read consumes exactly one packet from a
 * stream and rebuilds the same typed values. It relies on UsbRemote having framed that packet. The
 * two methods mirror each other field for field, so any change to one side's layout must also be
 * made on the other side and on the camera.
 */
package core.usb;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import GeneralFunction.video.FrameData;
import common.message.MessageBundle;
import core.usb.data.CameraDateTime;
import core.usb.data.FwDataPacket;
import core.usb.data.LiveViewFrame;

/**
 * The wire form of a command to the camera and of its answers and events over the USB bulk
 * endpoints: a length (int, the bytes that follow), the message code (int), the count of values
 * (short) and each value as its key (UTF), a type letter and the value. Types: I int, J long,
 * Z boolean, S string, B bytes, T CameraDateTime, F FwDataPacket, V LiveViewFrame. Big-endian throughout.
 */
public class UsbPacket {

    public static byte[] encode(MessageBundle bundle) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Bundle values come out as boxed types; the branches below choose the type letter from
        // those types.
        Bundle data = bundle.getMessage().getData();
        java.util.ArrayList<String> keys = new java.util.ArrayList<>(data.keySet());
        java.util.HashMap<String, Object> objects = new java.util.HashMap<>();
        // Only these three keys are sent; any other entry in the object map stays on the phone.
        for (String key : new String[]{"DateTime", "FWImage", "LiveViewFrame"}) {
            MessageBundle.BitmapValue value = bundle.getObject(key);
            if (value != null) {
                objects.put(key, value.getValue());
            }
        }
        // The message code and the value count come right after the length prefix, which is added
        // at the end.
        out.writeInt(bundle.getMessage().what);
        // Written as a short, so keys and objects together have to fit in it.
        out.writeShort(keys.size() + objects.size());
        for (String key : keys) {
            Object value = data.get(key);
            // writeUTF stores a 2-byte length followed by modified UTF-8. A key or string longer
            // than 65535 encoded bytes fails with UTFDataFormatException.
            out.writeUTF(key);
            if (value instanceof Integer) {
                out.writeByte('I');
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte('J');
                out.writeLong((Long) value);
            } else if (value instanceof Boolean) {
                out.writeByte('Z');
                out.writeBoolean((Boolean) value);
            } else if (value instanceof byte[]) {
                out.writeByte('B');
                out.writeInt(((byte[]) value).length);
                out.write((byte[]) value);
            } else {
                // Any other Bundle type, such as a double, is sent as its String.valueOf text and
                // comes back as a string. A null value is sent as the text "null".
                out.writeByte('S');
                out.writeUTF(String.valueOf(value));
            }
        }
        // HashMap order is unspecified, which read does not depend on because every value carries
        // its own key.
        for (java.util.Map.Entry<String, Object> entry : objects.entrySet()) {
            out.writeUTF(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof CameraDateTime) {
                CameraDateTime t = (CameraDateTime) value;
                out.writeByte('T');
                out.writeInt(t.year);
                // Month through second are sent as one byte each, and year and milliseconds as
                // ints, giving 13 bytes after the type letter.
                out.write(new byte[]{t.month, t.day, t.hour, t.minute, t.second});
                out.writeInt(t.millisecond);
            } else if (value instanceof FwDataPacket) {
                FwDataPacket p = (FwDataPacket) value;
                out.writeByte('F');
                out.writeInt(p.totalPart);
                out.writeInt(p.partId);
                out.writeInt(p.totalSize);
                out.writeInt(p.transferSize);
                out.writeInt(p.transferId);
                // Only the first transferSize bytes of data are sent, so data must be at least
                // that long.
                out.write(p.data, 0, p.transferSize);
            } else {
                // Every object that is neither a date nor a firmware chunk is cast to
                // LiveViewFrame. Any other type stored under that key throws ClassCastException.
                LiveViewFrame f = (LiveViewFrame) value;
                out.writeByte('V');
                out.writeUTF(f.type);
                out.writeLong(f.buffer.timestamp);
                out.writeInt(f.buffer.size);
                // As with firmware chunks, only the valid size bytes of the frame buffer are sent.
                out.write(f.buffer.getData(), 0, f.buffer.size);
            }
        }
        out.flush();
        // For example, code 5 with one int under "a" gives a body of 4 + 2 + 3 + 1 + 4 = 14 bytes.
        // The packet is then 18 bytes and starts with 14.
        ByteArrayOutputStream packet = new ByteArrayOutputStream(body.size() + 4);
        new DataOutputStream(packet).writeInt(body.size());
        body.writeTo(packet);
        return packet.toByteArray();
    }

    /** Reads one packet; blocks until it is whole. */
    public static MessageBundle read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The length is skipped here because the caller has already used it to cut this packet out
        // of the link.
        in.readInt();
        // The message code goes into a fresh message; the values are then added one at a time
        // below.
        MessageBundle bundle = new MessageBundle(in.readInt());
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            // The type letter is read as a signed byte and compared with the ASCII letters encode
            // writes.
            int type = in.readByte();
            switch (type) {
                case 'I':
                    bundle.putInt(key, in.readInt());
                    break;
                case 'J':
                    bundle.putLong(key, in.readLong());
                    break;
                case 'Z':
                    bundle.putBoolean(key, in.readBoolean());
                    break;
                case 'S':
                    bundle.putString(key, in.readUTF());
                    break;
                case 'B': {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    bundle.putBytes(key, bytes);
                    break;
                }
                case 'T': {
                    CameraDateTime t = new CameraDateTime();
                    t.year = in.readInt();
                    t.month = in.readByte();
                    t.day = in.readByte();
                    t.hour = in.readByte();
                    t.minute = in.readByte();
                    t.second = in.readByte();
                    t.millisecond = in.readInt();
                    bundle.putObject(key, new MessageBundle.BitmapValue(t));
                    break;
                }
                case 'F': {
                    FwDataPacket p = new FwDataPacket();
                    p.totalPart = in.readInt();
                    p.partId = in.readInt();
                    p.totalSize = in.readInt();
                    p.transferSize = in.readInt();
                    p.transferId = in.readInt();
                    // The array is exactly transferSize bytes long, so encode sends it back
                    // unchanged.
                    p.data = new byte[p.transferSize];
                    in.readFully(p.data);
                    bundle.putObject(key, new MessageBundle.BitmapValue(p));
                    break;
                }
                case 'V': {
                    String frameType = in.readUTF();
                    long timestamp = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    // The rebuilt FrameData wraps an array of exactly its size, so its size equals
                    // the array length.
                    bundle.putObject(key, new MessageBundle.BitmapValue(
                            new LiveViewFrame(frameType, new FrameData(data, data.length, timestamp))));
                    break;
                }
                default:
                    // An unknown letter stops parsing, and the values after it are never read.
                    throw new IOException("Unknown value type " + type);
            }
        }
        return bundle;
    }
}
