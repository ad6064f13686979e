/*
 * Drives the WeiboManager singleton through its message handler: an auth check, sharing before
 * sign-in, sign-in, sharing before and after a live room exists, and sign-out. Every callback
 * becomes a text event on a queue, and next() pumps the main looper between polls so that work
 * posted there runs. The test also reads back the room record that the manager keeps in the
 * weibo_live_rooms shared preferences.
 */
package ThirdParty.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import common.message.MessageBundle;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeiboManagerTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Alternates idling the main looper with a 50 ms poll, up to 200 times, so it gives null after
     * about 10 s without an event. Events posted from other threads are picked up too.
     */
    private String next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String e = events.poll(50, TimeUnit.MILLISECONDS);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private void share(WeiboManager manager, String title) {
        WeiboShareParams params = new WeiboShareParams();
        params.setTitle(title);
        params.setBitrate("2621440");
        // Message 3 carries the share parameters under the weiboParameter key.
        MessageBundle bundle = new MessageBundle(3);
        bundle.putObject("weiboParameter", new MessageBundle.BitmapValue(params));
        manager.sendMessage(bundle.getMessage());
    }

    @Test
    public void signInCreatesAndSharesLiveRoom() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        WeiboManager manager = WeiboManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), activity, new WeiboCallback() {
            public void onAuthSuccess(Oauth2AccessToken accessToken, String userName) { events.add("auth " + userName); }
            public void onAuthCancel() { events.add("cancel"); }
            public void onAuthFailed() { events.add("failed"); }
            public void onRoomInfoReady(String id, String roomId, String url) { events.add(id + " " + roomId + " " + url); }
            public void onShareResult(boolean result) { events.add("shared " + result); }
            public void onAuthChecked(boolean result) { events.add("checked " + result); }
            public void onNotAuthorized() { events.add("not authorized"); }
        });
        // Messages are queued with no delay, and they run only when next() idles the looper.
        manager.sendMessageDelayed(1, 0);
        assertEquals("checked false", next());
        // Sharing before sign-in is refused; so is sharing a room before one exists.
        share(manager, "Live");
        assertEquals("not authorized", next());
        manager.sendMessageDelayed(2, 0);
        // Message 2 signs in, and the event carries the user name.
        String auth = next();
        assertTrue(auth, auth.startsWith("auth user"));
        manager.sendMessageDelayed(4, 0);
        // Message 4 before any room exists reports a failed share.
        assertEquals("shared false", next());

        share(manager, "Live from the roof");
        // The room event is the id, the room id and the url joined by spaces. Three parts means
        // none of them contains a space, and the url is a path whose parent directory exists.
        String[] room = next().split(" ");
        assertEquals(3, room.length);
        assertTrue(new File(room[2]).getParentFile().isDirectory());
        manager.sendMessageDelayed(4, 0);
        assertEquals("shared true", next());
        // The stored entry is keyed by the first id and keeps the room id, the title, and the
        // shared flag set by the successful share.
        JSONObject stored = new JSONObject(activity.getSharedPreferences("weibo_live_rooms", 0).getString(room[0], null));
        assertEquals(room[1], stored.getString("room_id"));
        assertEquals("Live from the roof", stored.getString("title"));
        assertTrue(stored.getBoolean("shared"));

        // Signed out: no more rooms.
        manager.sendMessageDelayed(5, 0);
        share(manager, "Again");
        assertEquals("not authorized", next());
        // Sharing is refused again after message 5, while the user name is still present.
        assertNotNull(manager.getUserName());
    }
}
