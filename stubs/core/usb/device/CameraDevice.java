/*
 * Stand-in for the 360 camera, a USB device that can't be had here. Behind the USB link it reads
 * the app's commands (UsbPacket), keeps what they set and answers each with the reply the app
 * waits for; once live view is started it streams the access units of an H.264 sample (Annex B,
 * 1280x640) as live-view frames at 30 fps, looping. It takes firmware images chunk by chunk and
 * checks them against the checksum the app sends. It takes photos (the JPEG it is given, each named
 * by its clock, a second on where one is taken) and serves the last one, and records while asked to.
 */
package core.usb.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import GeneralFunction.video.FrameData;
import common.message.MessageBundle;
import core.usb.UsbPacket;
import core.usb.data.CameraDateTime;
import core.usb.data.FwDataPacket;
import core.usb.data.LiveViewFrame;

public class CameraDevice {

    /** Carries the camera's transfers to the phone. */
    public interface Link {
        void send(byte[] transfer);
    }

    private static final long FRAME_MS = 33;

    private final ArrayList<byte[]> accessUnits = new ArrayList<>();
    private final byte[] photoSample;
    private final Link link;
    private final LinkedBlockingQueue<MessageBundle> outbox = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private volatile boolean streaming;
    private volatile int thermalStatus;
    private long lastPhotoTime;

    /** The firmware version the camera reports (18480). */
    public volatile String fwVersion = "v1.1126";
    /** What the last settings command (18519) set, and the clock it carried. */
    public volatile MessageBundle settings;
    public volatile CameraDateTime clock;
    /** Live-view resolution asked for (18449), and whether the camera was told to power off. */
    public volatile int liveViewResolution;
    public volatile boolean poweredOff;
    /** When set, live view can't start: the status polls (18545) answer 3, an error. */
    public volatile boolean liveViewFails;
    /** The image settings last set: EV (18514), white balance (18515), filter (18516). */
    public volatile int evb, whiteBalance, filter;
    /** Between the start (18451) and stop (18452) of a recording. */
    public volatile boolean recording;
    /** The firmware image received (18528) and whether the last one passed its checksum. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile boolean firmwareAccepted;
    /** The last photo taken, its name and the orientation it was taken with (18453). */
    public volatile byte[] lastPhoto;
    public volatile String lastPhotoName;
    public volatile int photoOrientation = -1;
    /** When set, the camera's memory is full: a capture takes no photo. */
    public volatile boolean memoryFull;
    /** The frame rate the recording was asked for (18451). */
    public volatile int recordFps = -1;
    /** The codes of the commands received, in order. */
    public final java.util.List<Integer> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The camera value it reports (17153 "value1"). */
    public volatile int cameraValue = 1;
    /** The step of the frames' time stamps: FRAME_MS, or more for a camera clock that runs fast. */
    public volatile long frameStepMs = FRAME_MS;
    /** When set, the next firmware chunk arrives with one byte damaged on the line. */
    public volatile boolean damageNextChunk;

    /** h264Sample is what the lens sees as video, jpegSample as a photo. */
    public CameraDevice(byte[] h264Sample, byte[] jpegSample, Link link) {
        this.link = link;
        this.photoSample = jpegSample;
        splitAccessUnits(h264Sample);
        Thread sender = new Thread(this::sendLoop, "CameraUsbOut");
        sender.setDaemon(true);
        sender.start();
    }

    /** One access unit per frame: the NAL units (after 3- or 4-byte start codes) up to and including each slice. */
    private void splitAccessUnits(byte[] stream) {
        ArrayList<Integer> starts = new ArrayList<>(), headers = new ArrayList<>();
        for (int i = 0; i + 3 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                starts.add(i > 0 && stream[i - 1] == 0 ? i - 1 : i);
                headers.add(i + 3);
                i += 2;
            }
        }
        starts.add(stream.length);
        int unitStart = 0;
        for (int n = 0; n + 1 < starts.size(); n++) {
            int type = stream[headers.get(n)] & 0x1F;
            if (type == 1 || type == 5) {
                byte[] unit = new byte[starts.get(n + 1) - unitStart];
                System.arraycopy(stream, unitStart, unit, 0, unit.length);
                accessUnits.add(unit);
                unitStart = starts.get(n + 1);
            }
        }
    }

    /** Reads and answers the phone's commands until the link closes. */
    public void serve(InputStream fromPhone) {
        try {
            while (running) {
                handle(UsbPacket.read(fromPhone));
            }
        } catch (IOException | RuntimeException e) {
            // The link closed: the camera is unplugged.
        }
        unplug();
    }

    public void unplug() {
        running = false;
        streaming = false;
        outbox.offer(new MessageBundle(0));
    }

    /** Each photo's own name, by the camera's clock: a second already named moves on to the next. */
    private synchronized String nextPhotoName() {
        lastPhotoTime = Math.max(System.currentTimeMillis(), lastPhotoTime + 1000);
        return new java.text.SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'", java.util.Locale.US).format(new java.util.Date(lastPhotoTime));
    }

    /** The camera's shutter key while recording: a photo is taken in the video (event 17966). */
    public void takePhotoInVideo() {
        lastPhotoName = nextPhotoName();
        lastPhoto = photoSample;
        MessageBundle event = new MessageBundle(17966);
        event.putInt("result", lastPhoto == null ? -1 : 0);
        event.putString("file_name", lastPhotoName);
        outbox.offer(event);
    }

    /** The camera's temperature changed: status 1, 2 overheat, 3 too cold, 0 normal (event 17938). */
    public void setThermalStatus(int status) {
        thermalStatus = status;
        MessageBundle event = new MessageBundle(17938);
        event.putInt("value", status);
        outbox.offer(event);
    }

    private void reply(int what, int result) {
        MessageBundle answer = new MessageBundle(what);
        answer.putInt("result", result);
        outbox.offer(answer);
    }

    private void handle(MessageBundle command) {
        int what = command.getMessage().what;
        received.add(what);
        switch (what) {
            case 18480: {
                MessageBundle answer = new MessageBundle(18480);
                answer.putInt("result", 0);
                answer.putString("fw_version", fwVersion);
                answer.putString("hw_version", "H1");
                outbox.offer(answer);
                break;
            }
            case 18519:
                settings = command;
                clock = (CameraDateTime) command.getObject("DateTime").getValue();
                reply(18519, 0);
                break;
            case 18449:
                // Live view starts; the first status poll finds it still busy.
                liveViewResolution = command.getInt("resolution");
                reply(18545, 1);
                startStream();
                break;
            case 18545:
                reply(18545, liveViewFails ? 3 : streaming ? 0 : 1);
                break;
            case 18450:
            case 18546:
                streaming = false;
                reply(18546, 0);
                break;
            case 18443:
                streaming = false;
                reply(18443, 0);
                break;
            case 18464:
            case 18465: {
                MessageBundle answer = new MessageBundle(what);
                answer.putInt("result", 0);
                answer.putInt("thermal_status", thermalStatus);
                // The picture: the last photo taken, if any.
                if (what == 18465 && lastPhoto != null) {
                    answer.putString("file_name", lastPhotoName);
                    answer.putBytes("file_data", lastPhoto);
                }
                outbox.offer(answer);
                break;
            }
            case 18455:
                // Powering off: the camera says so (17921) and drops the session (18179).
                poweredOff = true;
                streaming = false;
                reply(18455, 0);
                outbox.offer(new MessageBundle(17921));
                outbox.offer(new MessageBundle(18179));
                break;
            case 18456:
                firmware.reset();
                firmwareAccepted = false;
                streaming = false;
                reply(18551, 0);
                break;
            case 18551:
                reply(18551, 0);
                break;
            case 18528: {
                FwDataPacket chunk = (FwDataPacket) command.getObject("FWImage").getValue();
                if (damageNextChunk) {
                    damageNextChunk = false;
                    chunk.data[0] ^= 0x5A;
                }
                firmware.write(chunk.data, 0, chunk.transferSize);
                reply(18528, 0);
                break;
            }
            case 18518: {
                byte[] image = firmware.toByteArray();
                long sum = 0;
                for (byte b : image) {
                    sum += b & 0xFF;
                }
                firmwareAccepted = image.length == command.getInt("data_size") && (int) (sum % 256) == command.getInt("check_sum");
                reply(18518, firmwareAccepted ? 0 : -1);
                break;
            }
            case 18457:
            case 18552:
                reply(18552, firmwareAccepted ? 0 : -1);
                break;
            case 18458:
            case 18553:
                reply(18553, firmwareAccepted ? 0 : -1);
                break;
            // Capture: a photo is taken, named by the camera's clock (nextPhotoName); the phone then fetches it (18465).
            case 18453: {
                photoOrientation = command.getInt("orientation");
                lastPhotoName = nextPhotoName();
                lastPhoto = memoryFull ? null : photoSample;
                MessageBundle answer = new MessageBundle(18453);
                answer.putInt("result", lastPhoto == null ? -1 : 0);
                answer.putString("file_name", lastPhotoName);
                outbox.offer(answer);
                break;
            }
            case 18451:
                // Recording: the camera confirms (17934); the phone records the live frames.
                recordFps = command.getInt("fps");
                recording = true;
                reply(18451, 0);
                reply(17934, 0);
                break;
            case 18452:
                recording = false;
                reply(18452, 0);
                reply(17967, 0);
                break;
            case 17153: {
                MessageBundle answer = new MessageBundle(17153);
                answer.putInt("result", 0);
                answer.putInt("value1", cameraValue);
                outbox.offer(answer);
                break;
            }
            case 18514:
                evb = command.getInt("setting");
                reply(what, 0);
                break;
            case 18515:
                whiteBalance = command.getInt("setting");
                reply(what, 0);
                break;
            case 18516:
                filter = command.getInt("setting");
                reply(what, 0);
                break;
            default:
                // Commands that only set a value (18459, 18514-18516, 16941, 16946, 17153, ...).
                reply(what, 0);
                break;
        }
    }

    private void startStream() {
        if (streaming) {
            return;
        }
        streaming = true;
        Thread streamer = new Thread(() -> {
            long start = System.currentTimeMillis();
            for (int n = 0; streaming && running; n++) {
                byte[] unit = accessUnits.get(n % accessUnits.size());
                MessageBundle frame = new MessageBundle(18176);
                frame.putObject("LiveViewFrame", new MessageBundle.BitmapValue(
                        new LiveViewFrame("V", new FrameData(unit, unit.length, start + n * frameStepMs))));
                outbox.offer(frame);
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "CameraStream");
        streamer.setDaemon(true);
        streamer.start();
    }

    /** Every packet to the phone goes out from this one thread, in order. */
    private void sendLoop() {
        try {
            while (true) {
                MessageBundle packet = outbox.take();
                if (!running) {
                    return;
                }
                // Two transfers a packet: its length, then the rest (UsbRemote reads them so).
                byte[] bytes = UsbPacket.encode(packet);
                link.send(java.util.Arrays.copyOfRange(bytes, 0, 4));
                link.send(java.util.Arrays.copyOfRange(bytes, 4, bytes.length));
            }
        } catch (InterruptedException | IOException | RuntimeException e) {
            running = false;
        }
    }
}
