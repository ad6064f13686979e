package ui_Controller.ui_Liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrotor.mini.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.video.FrameData;
import GeneralFunction.youtube.YoutubeLive;
import common.message.MessageBundle;
import core.usb.data.LiveViewFrame;

/** Each platform's stream from the live view screen, with the camera stand-in's frames flowing. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamingTest {

    /**
     * Kept so that the After method can run the rest of the lifecycle on the same activity.
     */
    private ActivityController<UI_LiveViewController> controller;
    private UI_LiveViewController screen;
    private CameraLink link;

    @Before
    public void cameraStreaming() throws Exception {
        controller = Robolectric.buildActivity(UI_LiveViewController.class).setup();
        screen = controller.get();
        // Wi-Fi with Internet; the platforms' hosts are this machine.
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow capabilities report Wi-Fi with Internet for the active network, which the
        // screen sees when it checks the connection.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // commit writes synchronously, so both hosts are stored before any stream starts.
        PrefsProvider.getEditor(screen).putString("pingHostWeibo", "127.0.0.1").putString("pingHostYoutube", "127.0.0.1").commit();
        link = new CameraLink().attach();
        // Setup fails if the camera does not reach live view with at least 5 frames drawn within
        // 10 s.
        assertTrue(CameraLink.idleUntil(() -> screen.globalState.liveViewStarted && screen.player.getFramesDrawn() >= 5, 10000));
    }

    @After
    public void leave() {
        // The camera is detached first so that no more frames arrive while the activity is being
        // destroyed.
        link.detach();
        controller.pause().stop().destroy();
    }

    private void click(int id) {
        CameraLink.tap(screen.findViewById(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean onAir() throws InterruptedException {
        // Polls for up to 20 s until currentAction is 299. Every streaming test reaches that value
        // once its stream is up.
        return CameraLink.idleUntil(() -> screen.modeMain.appState.view.currentAction == 299, 20000);
    }

    /** Frames flow for a while, the stop key ends the stream, and the FLV left holds the camera's video. */
    private void streamThenStop(File flv, int stopMode) throws Exception {
        long drawn = screen.player.getFramesDrawn();
        // Waiting for more than 45 new frames past the baseline gives the file enough video for
        // the check of at least 30 frames below.
        assertTrue(CameraLink.idleUntil(() -> screen.player.getFramesDrawn() > drawn + 45, 10000));
        // While a stream runs, the live button acts as the stop key.
        click(R.id.B_ui_Liveview_Live);
        // The mode is already stopMode when the tap returns. It must then reach 272 within 15 s,
        // which is also the mode a refused YouTube start stays in.
        assertEquals(stopMode, screen.modeMain.getCurrentMode());
        assertTrue(CameraLink.idleUntil(() -> screen.modeMain.getCurrentMode() == 272, 15000));
        // -count_frames decodes the whole video stream, so nb_read_frames is an actual count.
        // csv=p=0 prints the values separated by commas, without the section name.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", flv.getPath()).redirectErrorStream(true).start();
        // The output is read completely before waitFor so that a full pipe cannot stall ffprobe.
        // stderr is merged in, so any error text lands in info and fails the checks.
        String[] info = new String(probe.getInputStream().readAllBytes()).trim().split(",");
        assertEquals(0, probe.waitFor());
        // The video must be 1280 wide and 640 high, the 1280 live-view width that
        // LiveViewConnectTest reads from the camera.
        assertEquals("h264,1280,640", info[0] + "," + info[1] + "," + info[2]);
        // On failure, the message shows the raw frame count.
        assertTrue(info[3], Integer.parseInt(info[3]) >= 30);
    }

    /** The one stream file the platform's stand-in gave as the address, once ffmpeg has it. */
    private File pushedTo(String dir) throws InterruptedException {
        // The one-element array lets the lambda hand the file it found back out.
        File[] files = new File[1];
        // Keeps polling while the directory under getFilesDir is missing, empty or holds several
        // files.
        assertTrue(CameraLink.idleUntil(() -> (files[0] = only(new File(screen.getFilesDir(), dir).listFiles())) != null, 10000));
        return files[0];
    }

    private static File only(File[] files) {
        // listFiles returns null for a missing directory, and that case gives null the same way as
        // zero files or more than one.
        return files != null && files.length == 1 ? files[0] : null;
    }

    @Test
    public void streamsToYoutube() throws Exception {
        click(R.id.B_ui_Liveview_Platform);
        click(R.id.IB_ui_LivePlatform_Youtube);
        click(R.id.IB_ui_live_edit_menu_topConfirm);
        // After confirming, message 8784 is sent straight to the screen to start the YouTube
        // stream, where the Weibo test uses the live button instead.
        screen.sendEmptyMessage(8784);
        assertTrue(onAir());
        assertEquals(336, screen.modeMain.getCurrentMode());
        // Here the ingestion address is a local file path, so it also names the FLV that ffprobe
        // reads.
        File flv = new File(YoutubeLive.getIngestionAddress(screen));
        // streamingLink must equal the file's URI string exactly, as produced by toURI.
        assertTrue(CameraLink.idleUntil(() -> flv.toURI().toString().equals(screen.modeMain.appState.view.streamingLink), 3000));
        streamThenStop(flv, 352);
        // Once the stream has stopped, YoutubeLive reports the status "complete".
        assertEquals("complete", YoutubeLive.getStatus(screen));
    }

    @Test
    public void youtubeRefusesTitleWithMarkup() throws Exception {
        click(R.id.B_ui_Liveview_Platform);
        click(R.id.IB_ui_LivePlatform_Youtube);
        ((EditText) screen.findViewById(R.id.ET_ui_Live_Title_EditText)).setText("<b>Roof</b>");
        click(R.id.IB_ui_live_edit_menu_topConfirm);
        click(R.id.B_ui_Liveview_Live);
        // The refusal dialog appears asynchronously, so it is polled for.
        assertTrue(CameraLink.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertEquals(screen.getString(R.string.youtubelive_invalid_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TV_DialogTitle)).getText().toString());
        // The screen stays in 272 and no ingestion address is made, so nothing is set up for a
        // broadcast.
        assertEquals(272, screen.modeMain.getCurrentMode());
        assertEquals(null, YoutubeLive.getIngestionAddress(screen));
    }

    @Test
    public void streamsToFacebook() throws Exception {
        // The Facebook button starts streaming directly, without passing through the platform
        // screen.
        click(R.id.B_ui_Liveview_Facebook);
        assertTrue(onAir());
        assertEquals(416, screen.modeMain.getCurrentMode());
        // The output file is found by its directory, facebook_live, under the app's files.
        streamThenStop(pushedTo("facebook_live"), 432);
    }

    /** The camera's sound (stereo AAC) goes into the stream with the camera's channel count. */
    @Test
    public void cameraSoundGoesAlong() throws Exception {
        File sine = new File(screen.getCacheDir(), "sine.aac");
        // Makes 12 s of a 440 Hz tone as stereo AAC at 44.1 kHz in ADTS. ADTS gives every frame a
        // 7-byte header, which lets the loop below split the file into frames.
        Process make = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                "-ac", "2", "-t", "12", "-c:a", "aac", "-f", "adts", sine.getPath()).start();
        assertEquals(0, make.waitFor());
        byte[] aac = Files.readAllBytes(sine.toPath());
        Thread sound = new Thread(() -> {
            try {
                // at + 7 < aac.length keeps header bytes 3 to 5 inside the array. n counts frames
                // for the timestamps.
                for (int at = 0, n = 0; at + 7 < aac.length; n++) {
                    // The ADTS frame length is 13 bits and includes the header: the low 2 bits of
                    // byte 3, all of byte 4, and the top 3 bits of byte 5. For example, bytes
                    // 0x80, 0x2E, 0x20 give 0 + 368 + 1 = 369.
                    int length = ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xFF) << 3) | ((aac[at + 5] & 0xE0) >> 5);
                    // Each frame goes out as message 18176, a LiveViewFrame tagged "A" that
                    // carries the raw ADTS bytes and a timestamp of n * 23 ms. An AAC frame of
                    // 1024 samples at 44100 Hz lasts about 23.2 ms, so the timestamps and the 23
                    // ms sleep keep roughly real-time pace.
                    MessageBundle frame = new MessageBundle(18176);
                    frame.putObject("LiveViewFrame", new MessageBundle.BitmapValue(new LiveViewFrame("A",
                            new FrameData(Arrays.copyOfRange(aac, at, at + length), length, n * 23L))));
                    screen.modeMain.sendUiMessage(frame);
                    at += length;
                    Thread.sleep(23);
                }
            } catch (InterruptedException e) {
                // the test is done
            }
        });
        sound.start();
        // The sound starts 300 ms before the stream, so audio is already arriving when the stream
        // is set up.
        Thread.sleep(300);
        click(R.id.B_ui_Liveview_Facebook);
        assertTrue(onAir());
        File flv = pushedTo("facebook_live");
        streamThenStop(flv, 432);
        // Interrupting wakes the sleep, and the catch block ends the thread.
        sound.interrupt();
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=codec_name,channels", "-of", "csv=p=0", flv.getPath()).redirectErrorStream(true).start();
        // The stream's first audio track must be AAC with 2 channels, as produced by -ac 2.
        assertEquals("aac,2", new String(probe.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void streamsToWeibo() throws Exception {
        // There is no platform tap: Weibo is the saved platform, so the screen opens on its form.
        click(R.id.B_ui_Liveview_Platform);
        ((EditText) screen.findViewById(R.id.ET_ui_Live_Description_EditText)).setText("Sunset from the roof");
        click(R.id.IB_ui_live_edit_menu_topConfirm);
        // With Weibo confirmed, the live button starts the stream.
        click(R.id.B_ui_Liveview_Live);
        assertTrue(onAir());
        assertEquals(448, screen.modeMain.getCurrentMode());
        // The room carries the text chosen on the platform screen, and it is shared once the stream is up.
        assertTrue(CameraLink.idleUntil(() -> screen.getSharedPreferences("weibo_live_rooms", 0).getString("1", "").contains("\"shared\":true"), 5000));
        // The room's JSON title is the description typed on the platform screen.
        assertEquals("Sunset from the roof", new JSONObject(screen.getSharedPreferences("weibo_live_rooms", 0).getString("1", null)).getString("title"));
        streamThenStop(pushedTo("weibo_live"), 464);
    }
}
