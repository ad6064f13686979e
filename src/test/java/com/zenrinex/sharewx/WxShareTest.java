/*
 * Tests the WeChat share flow of WxShareHelper against a local share server, whose address reaches
 * the code through the share.api.url property. A file is uploaded in parts, and for a video a
 * thumbnail cut from its first frame is uploaded as well; a web-page request pointing at the
 * shared media is then handed to the WeChat API. The API object inside the helper's singleton is
 * replaced by reflection with a proxy that records requests, so tests read what would have been
 * sent. FileUploader and UploadTask are also driven directly, and events go into thread-safe lists
 * because uploads report from worker threads.
 */
package com.zenrinex.sharewx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zenrinex.sharewx.a.ShareFileInfo;
import com.zenrinex.sharewx.a.UploadResponse;
import com.zenrinex.sharewx.b.FileUploader;
import com.zenrinex.sharewx.b.NoOpUploadListener;
import com.zenrinex.sharewx.b.ShareCallback;
import com.zenrinex.sharewx.b.UploadOptions;
import com.zenrinex.sharewx.b.UploadTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.ShareServer;

/** WeChat share: upload to the share server, then a web-page request to the SDK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WxShareTest {
    private ShareServer server;
    private Context context;
    private final List<BaseReq> sent = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ShareServer();
        System.setProperty("share.api.url", server.apiUrl());
        context = RuntimeEnvironment.getApplication();
        // init runs before every test, each time with a fresh server and property.
        WxShareHelper.init(context, context.getCacheDir().getAbsolutePath(), "YOUR_WECHAT_APP_ID");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("share.api.url");
    }

    /** The WeChat app is not here: its API object records the requests it is handed. */
    private void recordRequests() throws Exception {
        // Reads the private static instance and replaces its wxApi. This must happen after init
        // and before the share it is meant to observe.
        Field instance = WxShareHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field api = WxShareHelper.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        api.set(instance.get(null), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    // Every method that returns boolean gets true, so sendReq looks successful;
                    // every other method returns null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
    }

    private ShareCallback recorder() {
        return new ShareCallback() {
            public void onStart(String path) { events.add("start"); }
            public void onProgress(String path, int progress) { }
            public void onSuccess(String path) { events.add("success " + path); }
            public void onExists(String path) { events.add("exists"); }
            public void onFailure(String path) { events.add("failure " + path); }
            public void onCancel(String path) { events.add("cancel " + path); }
        };
    }

    private SendMessageToWX.Req awaitRequest() throws InterruptedException {
        // Each round idles the main looper and sleeps 20 ms, for up to 1500 rounds, until a
        // request is recorded or a failure event appears. Exactly one request and one start are
        // then required.
        for (int i = 0; i < 1500 && sent.isEmpty() && events.stream().noneMatch(e -> e.startsWith("failure")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("events " + events, 1, sent.size());
        assertEquals(1, events.stream().filter(e -> e.startsWith("start")).count());
        return (SendMessageToWX.Req) sent.get(0);
    }

    private static Bitmap picture(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        return bitmap;
    }

    private File randomFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeat on every run, so two files of equal size
        // hold equal bytes.
        new Random(size).nextBytes(data);
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** A 5 s 1920x960 video whose first frame the thumbnail is made from. */
    private File panoramaVideo(String name, int size) throws Exception {
        File video = randomFile(name, size);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "960");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), -1, picture(1920, 960));
        return video;
    }

    @Test
    public void videoIsUploadedInPartsAndSharedToTimeline() throws Exception {
        // The extra 123 bytes past 7 MiB leave a short last part for any part size that divides 7
        // MiB.
        File video = panoramaVideo("VID_0001.mp4", 7 * 1024 * 1024 + 123);
        recordRequests();
        WxShareHelper.shareToTimeline(video.getPath(), ShareFileInfo.TYPE_CACHED, "title", "description", recorder());
        SendMessageToWX.Req req = awaitRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        // The page URL in the request must resolve on the server to exactly the uploaded bytes, so
        // every part arrived and in order.
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.sharedMedia(url));
    }

    @Test
    public void videoWithoutThumbnailFailsAndSendsNothing() throws Exception {
        // No frame is registered for this file, so no thumbnail can be made. The share fails with
        // a null path right after start, and no request is sent.
        File video = randomFile("VID_0003.mp4", 1000);
        recordRequests();
        WxShareHelper.shareToSession(video.getPath(), ShareFileInfo.TYPE_CACHED, "title", "description", recorder());
        for (int i = 0; i < 500 && !events.contains("failure null"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("start", "failure null"), events);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void partFailingOnceIsSentAgain() throws Exception {
        File file = randomFile("IMG_0002.jpg", 200_000);
        ShareFileInfo info = new ShareFileInfo();
        info.type = ShareFileInfo.TYPE_NEW;
        // The remote name comes from the share server through ShareApi before any upload starts.
        UploadResponse names = ShareApi.requestFileName(info);
        // With setRetryTimes(1), part 2 is sent again after its one failure, and the upload still
        // succeeds; 200000 bytes in 50000-byte parts make four parts.
        server.failPartOnce(2);
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        UploadOptions options = new UploadOptions().setFilePath(file.getPath()).setPartSize(50_000)
                .setRetryTimes(1).setMode(ShareFileInfo.TYPE_NEW).setRemoteFileName(names.mediaFileName)
                .setListener(new NoOpUploadListener() {
                    @Override
                    public void onProgress(String path, int percent) { progress.add(percent); }
                });
        assertTrue(FileUploader.create(options).upload().isSuccess());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Progress must end at exactly 100 and never pass it, even though one part is sent twice.
        assertTrue(progress.stream().allMatch(p -> p <= 100));
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.object(names.mediaFileName));
    }

    @Test
    public void cancelStopsTheMediaUpload() throws Exception {
        File video = randomFile("VID_0002.mp4", 3 * 1024 * 1024);
        File thumb = randomFile("thumb.jpg", 5000);
        UploadTask.UploadParams params = cachedParams(video, thumb);
        final UploadTask[] task = new UploadTask[1];
        final ShareCallback events = recorder();
        // The first progress report for the video cancels the task, and thumbnail progress is
        // ignored. The list is checked as soon as start() returns, so the whole run must have
        // finished by then.
        params.listener = new ShareCallback() {
            public void onStart(String path) { }
            public void onProgress(String path, int progress) {
                if (path.equals(video.getPath())) {
                    task[0].cancel();
                }
            }
            public void onSuccess(String path) { events.onSuccess(path); }
            public void onExists(String path) { }
            public void onFailure(String path) { events.onFailure(path); }
            public void onCancel(String path) { events.onCancel(path); }
        };
        task[0] = UploadTask.create(params);
        task[0].start();
        // The thumbnail upload succeeds first; the video is then cancelled, and nothing is stored
        // under its name.
        assertEquals(List.of("success " + thumb.getPath(), "cancel " + video.getPath()), this.events);
        assertArrayEquals(Files.readAllBytes(thumb.toPath()), server.object(params.thumbnailFileName));
        assertNull(server.object(params.mediaFileName));
    }

    @Test
    public void taskWithoutListenerUploadsBothFiles() throws Exception {
        File video = randomFile("VID_0006.mp4", 300_000);
        File thumb = randomFile("thumb.jpg", 5000);
        UploadTask.UploadParams params = cachedParams(video, thumb);
        // With no listener set, both files must still reach the server under the names from
        // cachedParams.
        UploadTask.create(params).start();
        assertArrayEquals(Files.readAllBytes(thumb.toPath()), server.object(params.thumbnailFileName));
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.object(params.mediaFileName));
    }

    /** A cached-mode upload of a video and its thumbnail, under names the share server gives. */
    private static UploadTask.UploadParams cachedParams(File video, File thumb) {
        ShareFileInfo info = new ShareFileInfo();
        info.type = ShareFileInfo.TYPE_CACHED;
        // TYPE_CACHED yields both a media name and a thumbnail name. The video goes in filePath
        // and the thumbnail in cachePath.
        UploadResponse names = ShareApi.requestFileName(info);
        UploadTask.UploadParams params = new UploadTask.UploadParams();
        params.filePath = video.getPath();
        params.cachePath = thumb.getPath();
        params.mode = ShareFileInfo.TYPE_CACHED;
        params.mediaFileName = names.mediaFileName;
        params.thumbnailFileName = names.thumbnailFileName;
        return params;
    }

    @Test
    public void secondShareStartedDuringTheFirstLeavesItsPageAlone() throws Exception {
        File video = panoramaVideo("VID_0004.mp4", 3 * 1024 * 1024);
        recordRequests();
        WxShareHelper.shareToSession(video.getPath(), ShareFileInfo.TYPE_CACHED, "title", "description", recorder());
        // Waits for the first share to start before the second one is launched.
        for (int i = 0; i < 500 && !events.contains("start"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // a small video (no thumbnail, so its share fails) is shared before the first is sent
        WxShareHelper.shareToTimeline(randomFile("VID_0005.mp4", 1000).getPath(), ShareFileInfo.TYPE_CACHED, "t", "d", recorder());
        // The second share gets a second to fail, then the loop waits for the first share's
        // request. That request must be the session share, carrying the first video's bytes and a
        // thumbnail.
        Thread.sleep(1000);
        for (int i = 0; i < 1500 && sent.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.sharedMedia(((WXWebpageObject) req.message.mediaObject).webpageUrl));
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void shareServerOutOfReachFailsTheShare() throws Exception {
        File photo = randomFile("IMG_0003.jpg", 1000);
        // Nothing is expected to listen on this port, and the property changes after init. The
        // only event must be a failure for the photo, with no start before it.
        System.setProperty("share.api.url", "http://127.0.0.1:9");
        WxShareHelper.shareToSession(photo.getPath(), ShareFileInfo.TYPE_NEW, "title", "description", recorder());
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("failure " + photo.getPath()), events);
    }
}
