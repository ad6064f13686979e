/*
 * Owns one claimed USB interface and two threads. open finds the first interface with bulk
 * endpoints in both directions, claims it and prepares a request on the IN endpoint. It then
 * starts a HandlerThread for writes and a plain thread for reads; close stops both and releases
 * the device. sendCommand does not encode anything itself: it posts the bundle to the writer
 * thread, which encodes it and sends it in 16 KB pieces. The reader reassembles whole packets from
 * bulk transfers, decodes them with UsbPacket and calls the listener on its own thread. The
 * volatile connected flag is the shared switch: it is set before the threads start and cleared
 * first on close.
 */
package core.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import GeneralFunction.Logger;
import common.message.MessageBundle;

/**
 * The USB link to the camera: the first interface with a bulk endpoint each way. Commands go out
 * on the writer thread, in order; answers and events are read on the reader thread and handed to
 * the listener as they come (UsbPacket is their wire form).
 */
public class UsbRemote {

    /**
     * onPacket runs on the reader thread and onLinkError on the reader or writer thread, never on
     * the main thread. Implementations must hand any UI work over themselves.
     */
    public interface Listener {
        void onPacket(MessageBundle bundle);

        /** A transfer failed while the link was open. */
        void onLinkError();
    }

    /**
     * The largest piece per bulk transfer in either direction; longer packets are split up or read
     * in several transfers.
     */
    private static final int MAX_TRANSFER = 16384;
    private static final int TIMEOUT_MS = 3000;

    /** The open connection, null when closed. */
    public UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn, endpointOut;
    private UsbRequest request;
    private volatile boolean connected;
    private Thread reader;
    private Handler writer;
    private final Listener listener;
    /**
     * Counts firmware chunks from the moment they are posted until their write ends; isSendingFw
     * reads it.
     */
    private final AtomicInteger pendingFwChunks = new AtomicInteger();

    public UsbRemote(Listener listener) {
        this.listener = listener;
    }

    /** The camera's interface on device, or null when it has none. */
    public static UsbInterface findInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            // The first interface with both a bulk IN and a bulk OUT endpoint wins; other endpoint
            // types are ignored.
            if (endpoint(candidate, UsbConstants.USB_DIR_IN) != null && endpoint(candidate, UsbConstants.USB_DIR_OUT) != null) {
                return candidate;
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == direction) {
                return e;
            }
        }
        return null;
    }

    public synchronized boolean open(UsbManager manager, UsbDevice device) {
        // If the link is already open, this returns true without looking at device, even when it
        // is a different one.
        if (connected) {
            return true;
        }
        usbInterface = findInterface(device);
        if (usbInterface == null) {
            return false;
        }
        endpointIn = endpoint(usbInterface, UsbConstants.USB_DIR_IN);
        endpointOut = endpoint(usbInterface, UsbConstants.USB_DIR_OUT);
        connection = manager.openDevice(device);
        // Claiming with force detaches any kernel driver bound to the interface.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            Logger.log("UsbRemote", "open failed", 0);
            connection = null;
            return false;
        }
        request = new UsbRequest();
        // This single request reads from the IN endpoint; receive queues it one buffer at a time.
        request.initialize(connection, endpointIn);
        // Set before the threads start, so the reader's loop passes its first check.
        connected = true;
        HandlerThread writerThread = new HandlerThread("UsbWriter");
        writerThread.start();
        writer = new Handler(writerThread.getLooper());
        reader = new Thread(this::readLoop, "UsbReader");
        reader.start();
        Logger.log("UsbRemote", "opened " + device.getDeviceName(), 2);
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendCommand(MessageBundle bundle) {
        sendCommand(bundle, 0);
    }

    /**
     * Synchronized with open and close, so writer is never null while connected is true here.
     */
    public synchronized void sendCommand(final MessageBundle bundle, long delayMs) {
        if (!connected) {
            Logger.log("UsbRemote", "not connected, command dropped: " + bundle.getMessage().what, 1);
            return;
        }
        // Firmware chunks are recognized by their FWImage object and counted before posting, so
        // isSendingFw turns true at once.
        final boolean fwChunk = bundle.getObject("FWImage") != null;
        if (fwChunk) {
            pendingFwChunks.incrementAndGet();
        }
        // Commands run on one looper in order of due time. A command posted with a smaller delay
        // can therefore go out before an earlier command with a longer delay.
        writer.postDelayed(() -> {
            try {
                write(UsbPacket.encode(bundle));
            } catch (IOException e) {
                Logger.log("UsbRemote", "encode failed: " + e, 0);
            } finally {
                // Decremented whether the write went through or encoding failed, so the count only
                // covers chunks still queued.
                if (fwChunk) {
                    pendingFwChunks.decrementAndGet();
                }
            }
        }, delayMs);
    }

    /** True while a firmware chunk waits to go out. */
    public boolean isSendingFw() {
        return pendingFwChunks.get() > 0;
    }

    private void write(byte[] packet) {
        // Uses a local copy, because close can null the field while this loop runs.
        UsbDeviceConnection c = connection;
        // For example, a 40000-byte packet goes out as 16384, 16384 and 7232 bytes. A null
        // connection sends nothing.
        for (int offset = 0; c != null && offset < packet.length; offset += MAX_TRANSFER) {
            int length = Math.min(MAX_TRANSFER, packet.length - offset);
            if (c.bulkTransfer(endpointOut, packet, offset, length, TIMEOUT_MS) < 0) {
                // Failures that happen after close has cleared connected are expected and are not
                // reported.
                if (connected) {
                    listener.onLinkError();
                }
                return;
            }
        }
    }

    /** Each packet comes as two transfers: its length (4 bytes), then the rest. */
    private void readLoop() {
        try {
            while (connected) {
                // The 4-byte prefix is big-endian, matching DataOutputStream.writeInt; ByteBuffer
                // also reads big-endian by default.
                byte[] head = receive(4);
                byte[] body = receive(ByteBuffer.wrap(head).getInt());
                // The prefix is fed back in front of the body because UsbPacket.read expects the
                // length first. The listener runs here before the next packet is read, so a slow
                // listener delays reading.
                listener.onPacket(UsbPacket.read(new SequenceInputStream(
                        new ByteArrayInputStream(head), new ByteArrayInputStream(body))));
            }
        } catch (Exception e) {
            // Any exception, including a decode error, ends the reader thread and nothing restarts
            // it. Only a failure while still connected reaches onLinkError.
            if (connected) {
                Logger.log("UsbRemote", "read failed: " + e, 0);
                listener.onLinkError();
            }
        }
    }

    private byte[] receive(int length) throws IOException {
        byte[] data = new byte[length];
        for (int got = 0; got < length; ) {
            // Each wait asks for at most 16 KB. A 20000-byte body takes 16384 and then 3616 bytes,
            // or more transfers if the device sends shorter ones.
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(length - got, MAX_TRANSFER));
            UsbDeviceConnection c = connection;
            // requestWait returns whichever request finished. Only this reader thread queues, and
            // only one request at a time, so the request returned is this one.
            if (!connected || c == null || !request.queue(buffer) || c.requestWait() == null) {
                throw new IOException("link closed");
            }
            // position holds how many bytes arrived, which can be fewer than were asked for.
            int n = buffer.position();
            buffer.flip();
            buffer.get(data, got, n);
            got += n;
        }
        return data;
    }

    public synchronized void close() {
        if (!connected) {
            return;
        }
        // Cleared first, so errors raised by the teardown below are treated as a normal close.
        connected = false;
        // quitSafely runs messages that are already due and drops delayed ones; the writer thread
        // then ends.
        writer.getLooper().quitSafely();
        connection.releaseInterface(usbInterface);
        request.close();
        connection.close();
        // close does not wait for the reader thread to finish.
        connection = null;
        Logger.log("UsbRemote", "closed", 2);
    }
}
