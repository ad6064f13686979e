package ui_Controller.ui_Liveview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;

import core.usb.device.CameraDevice;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Plugs the camera stand-in into Robolectric's USB host: the device appears in UsbManager with
 * permission granted, the attach broadcast goes out, and once the app has opened the link the
 * stand-in serves it.
 */
public class CameraLink {

    public final CameraDevice camera;
    private final UsbDevice device;
    private final UI_ModeMain app;

    public CameraLink() throws Exception {
        app = (UI_ModeMain) RuntimeEnvironment.getApplication();
        UsbInterface iface = new UsbInterface(0, 0, "camera", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "camera", 0, 0);
        config.setInterfaces(new UsbInterface[] {iface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0104, 0, 0, 0, "Camera stand-in", "360 camera",
                "1.0", new UsbConfiguration[] {config}, "CAM0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "CAM0001";
                    }
                });
        byte[] sample, photo;
        try (InputStream in = CameraLink.class.getResourceAsStream("/camera/liveview.h264");
             InputStream jpeg = CameraLink.class.getResourceAsStream("/camera/photo.jpg")) {
            sample = in.readAllBytes();
            photo = jpeg.readAllBytes();
        }
        final ShadowUsbDeviceConnection[] connection = new ShadowUsbDeviceConnection[1];
        camera = new CameraDevice(sample, photo, transfer -> {
            connection[0].writeIncomingData(transfer);
            wake(connection[0]);
        });
        Thread server = new Thread(() -> {
            try {
                while (!app.usbRemote.isConnected()) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                return;
            }
            connection[0] = shadowOf(app.usbRemote.connection);
            camera.serve(polling(connection[0].getOutgoingDataStream()));
        }, "CameraLink");
        server.setDaemon(true);
        server.start();
    }

    /**
     * Robolectric's USB pipes tell a waiting reader of new data only once a second; the link wakes
     * the app's reader after each transfer and polls the app's commands, so the camera keeps pace.
     */
    private static void wake(ShadowUsbDeviceConnection connection) {
        try {
            Object listener = field(connection, "dataListener");
            ((java.io.OutputStream) field(field(listener, "this$0"), "incomingDataPipedOutputStream")).flush();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static InputStream polling(InputStream in) {
        return new java.io.FilterInputStream(in) {
            private void await() throws java.io.IOException {
                try {
                    while (in.available() == 0) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }

            @Override
            public int read() throws java.io.IOException {
                await();
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                await();
                return in.read(b, off, len);
            }
        };
    }

    private UsbManager usbManager() {
        return (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    /** The cable goes in: the device shows up, may be used, and the attach broadcast goes out. */
    public CameraLink attach() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(app.getPackageName()));
        return this;
    }

    /** The cable comes out. */
    public void detach() {
        shadowOf(usbManager()).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(app.getPackageName()));
        camera.unplug();
    }

    /** A user's tap: only on a view that is shown and enabled (performClick runs a disabled view's listener too). */
    public static void tap(android.view.View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError(view.getResources().getResourceEntryName(view.getId()) + (view.isShown() ? " is disabled" : " is not shown"));
        }
        view.performClick();
    }

    /** Runs the main looper until done holds or timeoutMs passes; the camera answers meanwhile. */
    public static boolean idleUntil(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
