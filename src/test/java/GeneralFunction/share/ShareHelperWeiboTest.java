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
import org.junit.Before;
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

    @Before
    public void setUp() throws Exception {
        server = new WeiboUploadServer(64);
        System.setProperty("weibo.upload.host", server.host());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("weibo.upload.host");
    }

    @Test
    public void panoramaIsSentInChunksAndJoined() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] data = new byte[200_000];
        new Random(7).nextBytes(data);
        File photo = new File(activity.getFilesDir(), "IMG_0003.jpg");
        Files.write(photo.toPath(), data);
        ShareHelper helper = new ShareHelper();
        helper.attach(activity);
        helper.setCallback(results::add);
        ShareParams p = new ShareParams();
        p.filePath = photo.getPath();
        p.description = "my panorama\0";
        p.actionCode = 36865;
        // the first post signs in first
        assertEquals(9, helper.sendRequest(p, activity));
        for (int i = 0; i < 500 && (results.isEmpty() || results.get(results.size() - 1).status == 7); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShareResult last = results.get(results.size() - 1);
        assertEquals(0, last.status);
        assertEquals(100, last.progress);
        // progress 0, then one result per chunk: 4 chunks of 64 KB
        assertEquals(5, results.size());
        assertArrayEquals(data, server.file(server.lastJoined()));
        assertEquals("my panorama\0", server.statusText(server.lastJoined()));
    }
}
