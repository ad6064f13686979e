package GeneralFunction.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WeiboUploadServer;

/** The gallery's Weibo post: sign-in, then the chunked upload of the panorama. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperWeiboTest {
    private WeiboUploadServer server;
    private final List<ShareResult> results = new CopyOnWriteArrayList<>();

    private void serve(int chunkKb) throws Exception {
        server = new WeiboUploadServer(chunkKb);
        System.setProperty("weibo.upload.host", server.host());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("weibo.upload.host");
    }

    private Activity activity;
    private ShareHelper helper;
    private byte[] data;

    private ShareParams post(int size) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        data = new byte[size];
        new Random(7).nextBytes(data);
        File photo = new File(activity.getFilesDir(), "IMG_0003.jpg");
        Files.write(photo.toPath(), data);
        helper = new ShareHelper();
        helper.attach(activity);
        helper.setCallback(results::add);
        ShareParams p = new ShareParams();
        p.filePath = photo.getPath();
        p.description = "my panorama\0";
        p.actionCode = 36865;
        return p;
    }

    private ShareResult awaitEnd() throws InterruptedException {
        for (int i = 0; i < 500 && (results.isEmpty() || results.get(results.size() - 1).status == 7); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return results.get(results.size() - 1);
    }

    @Test
    public void panoramaIsSentInChunksAndJoined() throws Exception {
        serve(64);
        ShareParams p = post(200_000);
        // the first post signs in first
        assertEquals(9, helper.sendRequest(p, activity));
        ShareResult last = awaitEnd();
        assertEquals(0, last.status);
        assertEquals(100, last.progress);
        // progress 0, then one result per chunk: 4 chunks of 64 KB
        assertEquals(5, results.size());
        assertArrayEquals(data, server.file(server.lastJoined()));
        assertEquals("my panorama\0", server.statusText(server.lastJoined()));
    }

    @Test
    public void cancelStopsTheChunks() throws Exception {
        serve(1);
        ShareParams p = post(4_000_000);
        helper.sendRequest(p, activity);
        ShareParams cancel = new ShareParams();
        cancel.actionCode = 36866;
        assertEquals(0, helper.sendRequest(cancel, activity));
        assertEquals(8, awaitEnd().status);
        assertNull(server.lastJoined());
    }
}
