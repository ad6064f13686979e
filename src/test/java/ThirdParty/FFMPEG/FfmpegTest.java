/*
 * Runs the app's ffmpeg-based code against real ffmpeg and ffprobe executables. FfmpegStreamer is
 * fed camera-like H.264 and AAC frames by message and must write an FLV holding all of them.
 * VideoOperation must trim an MP4, and the streamer must broadcast a whole file to a URL twice in
 * a row. Test media is generated from ffmpeg's lavfi sources into a temporary folder, and outputs
 * are checked by probing them. The streamer is one shared instance driven by dispatched messages;
 * it reports each message code and return value to a listener that fills a blocking queue, which
 * the test polls with timeouts.
 */
package ThirdParty.FFMPEG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import GeneralFunction.video.FrameData;
import GeneralFunction.video.VideoOperation;
import android.content.Context;
import common.message.MessageBundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FfmpegTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    /** The app's native library dir: the build's target/native, which holds libffmpeg_exe.so (Debian's ffmpeg). */
    @Before
    public void nativeLibraryDir() {
        context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
    }

    /**
     * Merges stderr into stdout and reads all output before waiting, so a full pipe cannot stall
     * the process. The test fails with that output as its message unless the exit code is 0.
     */
    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private File video(String name, String format) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Three seconds of a 320x160 test pattern at 30 fps, in H.264 with no B-frames and a
        // key-frame interval of 15, so decode order equals display order.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x160:rate=30", "-t", "3",
                "-c:v", "libx264", "-bf", "0", "-g", "15", "-pix_fmt", "yuv420p", "-f", format, f.getPath());
        return f;
    }

    private static double duration(File f) throws Exception {
        // With csv=p=0 only the bare duration value is printed, so the output parses directly as a
        // double.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()));
    }

    @Test
    public void streamerPushesCameraFramesToFlv() throws Exception {
        // The camera's frames: a key frame is SPS/PPS (headerSize bytes) then the IDR slice.
        byte[] h264 = Files.readAllBytes(video("cam.h264", "h264").toPath());
        ByteArrayOutputStream spsPps = new ByteArrayOutputStream();
        List<byte[]> slices = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        // Scans for the three-byte start code 00 00 01. When a zero precedes it, the four-byte
        // form is taken, so each start points at the whole start code. Skipping two bytes after a
        // match keeps the same code from being found again.
        for (int i = 0; i + 3 < h264.length; i++) {
            if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1) {
                starts.add(i > 0 && h264[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        // The file length closes the last NAL unit.
        starts.add(h264.length);
        for (int n = 0; n + 1 < starts.size(); n++) {
            byte[] nal = java.util.Arrays.copyOfRange(h264, starts.get(n), starts.get(n + 1));
            // The NAL header byte follows the start code, at index 3 for the short form and 4 for
            // the long form. Its low five bits give the type: 7 and 8 are SPS and PPS, 5 is an IDR
            // slice, 1 is a non-IDR slice.
            int type = nal[nal[2] == 1 ? 3 : 4] & 0x1F;
            // Parameter sets are collected only before the first slice, so any later repeats are
            // dropped. Each IDR slice gets them prepended, and NAL types such as SEI are skipped.
            if ((type == 7 || type == 8) && slices.isEmpty()) {
                spsPps.write(nal);
            } else if (type == 1 || type == 5) {
                slices.add(type == 5 ? concat(spsPps.toByteArray(), nal) : nal);
            }
        }
        // The camera's sound: AAC frames, each behind its ADTS header.
        File aacFile = new File(tmp.getRoot(), "cam.aac");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "3", "-c:a", "aac", "-f", "adts", aacFile.getPath());
        byte[] aac = Files.readAllBytes(aacFile.toPath());
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i + 7 <= aac.length; ) {
            // The 13-bit ADTS frame length is made of the low 2 bits of byte 3, all of byte 4 and
            // the top 3 bits of byte 5, and it includes the header, so stepping by it reaches the
            // next header. For example, bytes 0x00, 0x2E, 0x60 give 368 + 3 = 371.
            int length = ((aac[i + 3] & 3) << 11) | ((aac[i + 4] & 0xFF) << 3) | ((aac[i + 5] & 0xFF) >> 5);
            sounds.add(java.util.Arrays.copyOfRange(aac, i, i + length));
            i += length;
        }
        File flv = new File(tmp.getRoot(), "live.flv");
        LinkedBlockingQueue<int[]> results = new LinkedBlockingQueue<>();
        FfmpegStreamer streamer = FfmpegStreamer.getInstance();
        streamer.setResultListener((message, ret) -> results.add(new int[]{message, ret}));
        // The SPS/PPS bytes and their length go to the streamer as codec data. The URL is a plain
        // file path here, so the FLV lands in the temporary folder.
        streamer.configureWithUrl(320, 160, 2621440, spsPps.toByteArray(), spsPps.size(), 44100, 1, 30, flv.getPath());
        // The streamer answers each message with that message's code. After 8192 it must report
        // initialized before any frame is sent.
        streamer.sendWhat(8192);
        assertEquals(8192, results.poll(20, TimeUnit.SECONDS)[0]);
        assertTrue(streamer.isInitialized());
        for (int v = 0, a = 0; v < slices.size() || a < sounds.size(); ) {
            // Interleaves the frames by time. A video frame goes next while its time, v/30 s, is
            // before the next audio frame's time, a*1024/44100 s, compared as cross-multiplied
            // integers. For example, at v=1 and a=1, 44100 < 30720 is false, so audio goes first;
            // once the audio runs out, only video is left.
            boolean video = a == sounds.size() || (v < slices.size() && v * 44100L < a * 1024L * 30);
            MessageBundle frame = new MessageBundle(video ? 8193 : 8194);
            byte[] data = video ? slices.get(v) : sounds.get(a);
            // Timestamps are in milliseconds; audio frame 3, for example, gets 3*1024000/44100 =
            // 69.
            int pts = video ? v++ * 1000 / 30 : (int) (a++ * 1024000L / 44100);
            frame.putObject(video ? "streamVideoData" : "streamAudioData", new MessageBundle.BitmapValue(new FrameData(data, data.length, pts)));
            frame.putInt(video ? "streamVideoPts" : "streamAudioPts", pts);
            streamer.dispatch(frame.getMessage());
        }
        // Every dispatched frame must get exactly one result, with a frame message code and a
        // return value of 0.
        for (int i = 0; i < slices.size() + sounds.size(); i++) {
            int[] r = results.poll(20, TimeUnit.SECONDS);
            assertTrue(r[0] == 8193 || r[0] == 8194);
            assertEquals(0, r[1]);
        }
        // After 8195 the streamer must no longer report initialized. ffprobe, decoding the FLV,
        // must count exactly as many H.264 and AAC frames as were sent.
        streamer.sendWhat(8195);
        assertEquals(8195, results.poll(20, TimeUnit.SECONDS)[0]);
        assertTrue(!streamer.isInitialized());
        String streams = run("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames", "-of", "csv=p=0", flv.getPath());
        assertTrue(streams, streams.contains("h264," + slices.size()) && streams.contains("aac," + sounds.size()));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros up to the total length, and b then fills the tail.
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    public void trimCutsVideo() throws Exception {
        File in = video("in.mp4", "mp4");
        File out = new File(tmp.getRoot(), "out.mp4");
        CountDownLatch end = new CountDownLatch(1);
        List<String> lines = new ArrayList<>();
        // The listener collects ffmpeg's output lines, the first being its version banner, and
        // onEnd releases the latch. The duration check is loose: the output only has to be clearly
        // shorter than the input and not empty.
        int ret = new VideoOperation().trimVideo(context, in.getPath(), out.getPath(), 1, 2, new VideoOperation.OperationListener() {
            public void onOutput(String output) {
                lines.add(output);
            }

            public void onEnd() {
                end.countDown();
            }
        });
        assertEquals(0, ret);
        assertTrue(end.await(20, TimeUnit.SECONDS));
        assertTrue(lines.toString(), lines.get(0).startsWith("ffmpeg version"));
        double cut = duration(out);
        assertTrue(cut + " of " + duration(in), cut > 0.5 && cut < duration(in) - 0.5);
    }

    @Test
    public void streamerBroadcastsFileToUrl() throws Exception {
        File in = video("clip.mp4", "mp4");
        LinkedBlockingQueue<int[]> results = new LinkedBlockingQueue<>();
        FfmpegStreamer streamer = FfmpegStreamer.getInstance();
        streamer.setResultListener((message, ret) -> results.add(new int[]{message, ret}));
        // No codec data and no URL are given here, because each broadcast message carries its own
        // source file and target.
        streamer.configureWithUrl(320, 160, 0, null, 0, 0, 0, 30, null);
        // Once a broadcast has ended on its own, the next one is taken too.
        for (int round = 0; round < 2; round++) {
            File flv = new File(tmp.getRoot(), "cast" + round + ".flv");
            // Message 0 carries the Context, the source file and the target path. The wait ends at
            // a 4097 result or after 20 s without any result. Every result before that must return
            // 0 and include codes 0 and 4096, and the FLV must last as long as the source within
            // 0.2 s.
            MessageBundle cast = new MessageBundle(0);
            cast.putObject("Context", new MessageBundle.BitmapValue(context));
            cast.putString("FilePath", in.getPath());
            cast.putString("LiveStreamingURL", flv.getPath());
            streamer.dispatch(cast.getMessage());
            List<Integer> seen = new ArrayList<>();
            for (int[] r = results.poll(20, TimeUnit.SECONDS); r != null && r[0] != 4097; r = results.poll(20, TimeUnit.SECONDS)) {
                assertEquals(0, r[1]);
                seen.add(r[0]);
            }
            assertTrue(seen.toString(), seen.contains(0) && seen.contains(4096));
            assertEquals(duration(in), duration(flv), 0.2);
        }
    }
}
