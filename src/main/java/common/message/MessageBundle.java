/*
 * Wraps an android.os.Message and stores values by kind. Numbers, booleans, strings and byte
 * arrays go into the Message's data Bundle; other objects go into a HashMap kept in obj. The first
 * putObject or getObject creates that map, replacing any obj that is not a map. Missing keys read
 * as the Bundle's defaults: 0, false or null. UsbPacket turns both stores into one wire packet and
 * back.
 */
package common.message;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

/**
 * A Message with typed values by key: numbers and strings go in the Message's data Bundle, objects
 * in a map carried as the Message's obj. Each new MessageBundle(int) makes a fresh Message, so a
 * bundle built from a message that is being dispatched can be sent again.
 */
public class MessageBundle {

    /** Holds one object value (a bitmap, a frame, a parameter set). */
    public static class BitmapValue {
        /**
         * Accepts any object. UsbPacket stores CameraDateTime, FwDataPacket and LiveViewFrame
         * here.
         */
        private final Object value;

        public BitmapValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    private final Message message;

    public MessageBundle(int what) {
        // Taken from the system message pool, with an empty data Bundle and no obj.
        message = Message.obtain();
        message.what = what;
    }

    public MessageBundle(Message msg) {
        // Message.obtain(Message) copies the fields and the data Bundle but keeps the same obj
        // reference. As a result, the two bundles share one object map.
        message = Message.obtain(msg);
    }

    public Message getMessage() {
        return message;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, BitmapValue> objects() {
        // Any other obj value is dropped here. Even getObject installs an empty map on a message
        // that had none.
        if (!(message.obj instanceof HashMap)) {
            message.obj = new HashMap<String, BitmapValue>();
        }
        return (HashMap<String, BitmapValue>) message.obj;
    }

    private Bundle data() {
        // getData creates an empty Bundle on first use, so the getters never see a null Bundle.
        return message.getData();
    }

    public void putInt(String key, int value) {
        data().putInt(key, value);
    }

    public int getInt(String key) {
        return data().getInt(key);
    }

    public void putLong(String key, long value) {
        data().putLong(key, value);
    }

    public long getLong(String key) {
        return data().getLong(key);
    }

    public void putBoolean(String key, boolean value) {
        data().putBoolean(key, value);
    }

    public boolean getBoolean(String key) {
        return data().getBoolean(key);
    }

    public void putString(String key, String value) {
        data().putString(key, value);
    }

    public String getString(String key) {
        return data().getString(key);
    }

    public void putBytes(String key, byte[] value) {
        data().putByteArray(key, value);
    }

    public void putObject(String key, BitmapValue value) {
        objects().put(key, value);
    }

    /** The holder put under key, or null. */
    public BitmapValue getObject(String key) {
        return objects().get(key);
    }
}
