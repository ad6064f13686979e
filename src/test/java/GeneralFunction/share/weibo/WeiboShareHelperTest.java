/*
 * Tests WeiboShareHelper along two paths. Sharing a web-page card must start an intent for the
 * Weibo client package, carrying the subject, the text and a scaled thumbnail, and must report
 * status 5 when no installed activity can take that intent. A chunked file upload goes to a local
 * upload server whose host is passed through the weibo.upload.host system property, and it must
 * fail when the file changes after the upload has begun. Results reach the test only through the
 * listener given to setListener, after registerSdk.
 */
package GeneralFunction.share.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import GeneralFunction.share.ShareParams;
import standin.WeiboUploadServer;

/** The Weibo web-page card: handed to the Weibo client; without the client the share fails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboShareHelperTest {

    @Test
    public void cardReachesTheWeiboClientElseFails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeiboShareHelper helper = new WeiboShareHelper(activity);
        helper.registerSdk(activity);
        List<Integer> statuses = new ArrayList<>();
        helper.setListener(result -> statuses.add(result.status));
        Bitmap thumb = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.RED);
        ShareParams p = new ShareParams();
        p.thumbPath = new File(activity.getCacheDir(), "thumb.png").getPath();
        try (FileOutputStream out = new FileOutputStream(p.thumbPath)) {
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        p.title = "Lake at dawn";
        p.description = "360 from the pier";
        p.url = "https://example.org/p/42";
        // On success share returns 0 and the listener stays silent, as the isEmpty check further
        // down confirms.
        assertEquals(0, helper.share(activity, p));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("Lake at dawn", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins the description and the url with a single space.
        assertEquals("360 from the pier https://example.org/p/42", sent.getStringExtra(Intent.EXTRA_TEXT));
        byte[] data = sent.getByteArrayExtra("thumbData");
        Bitmap card = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The 320x160 thumbnail arrives halved to 160x80, and its centre pixel is still red, so
        // the bytes are the scaled picture.
        assertEquals(160, card.getWidth());
        assertEquals(80, card.getHeight());
        assertTrue(Color.red(card.getPixel(80, 40)) > 240);
        assertTrue(statuses.isEmpty());
        // With activity checking on, Robolectric refuses to start an intent that no installed
        // activity resolves, and share then reports status 5 through the listener.
        shadowOf(activity.getApplication()).checkActivities(true);   // no Weibo client installed
        helper.share(activity, p);
        assertEquals(List.of(5), statuses);
    }

    @Test
    public void chunkRefusedByTheServiceFailsTheUpload() throws Exception {
        WeiboUploadServer server = new WeiboUploadServer(1);
        System.setProperty("weibo.upload.host", server.host());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WeiboShareHelper helper = new WeiboShareHelper(activity);
            helper.registerSdk(activity);
            // A fixed seed makes the 2500 bytes the same on every run.
            byte[] data = new byte[2500];
            new Random(1).nextBytes(data);
            File file = new File(activity.getCacheDir(), "pano.jpg");
            Files.write(file.toPath(), data);
            List<Integer> statuses = new CopyOnWriteArrayList<>();
            helper.setListener(result -> {
                statuses.add(result.status);
                if (statuses.size() == 1) {   // the file is saved again after the init: its check fails
                    // Only the first callback rewrites the file, so every later read sees bytes
                    // that differ from those present at the start.
                    data[0]++;
                    try {
                        Files.write(file.toPath(), data);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            ShareParams p = new ShareParams();
            p.filePath = file.getPath();
            p.description = "bay";
            helper.handleShare(activity, p);
            // Polls up to 500 times at 20 ms while no status has arrived or the latest one is 7,
            // so the wait ends at the first other status or after about 10 s.
            for (int i = 0; i < 500 && (statuses.isEmpty() || statuses.get(statuses.size() - 1) == 7); i++) {
                Thread.sleep(20);
            }
            // Three 7 statuses are followed by 5, and the server never joined the chunks into a
            // file.
            assertEquals(List.of(7, 7, 7, 5), statuses);
            assertNull(server.lastJoined());
        } finally {
            server.stop();
            System.clearProperty("weibo.upload.host");
        }
    }
}
