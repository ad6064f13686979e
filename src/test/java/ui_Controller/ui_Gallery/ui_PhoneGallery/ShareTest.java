/*
 * Drives the phone gallery activity under Robolectric through its share flows and checks what
 * leaves it: a proxy standing in for the SDK API object records WeChat requests, a local upload
 * server receives Weibo uploads, chooser intents carry files to other apps, and the share checks
 * show their refusals. Each test writes JPEGs into folders that setUp has emptied. It then calls
 * open, which waits until the thumbnail adapter holds the expected count, and online, which gives
 * the network Internet access. Selection goes through the activity's private listeners, read by
 * reflection. Server addresses reach the app through system properties, which are set before the
 * flow and cleared in finally blocks.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrotor.mini.R;
import com.fenrotor.mini.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zenrinex.sharewx.WxShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import standin.ShareServer;
import standin.WeiboUploadServer;
import ui_Controller.config.StoragePaths;

/** Sharing from the running gallery: WeChat, Weibo, other apps, and the share checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /**
     * Set by open; every helper that reads the activity needs open to have run first.
     */
    private UI_PhoneGalleryController gallery;

    @Before
    public void setUp() {
        // Granted before any activity is built, so the gallery may read and write the media
        // folders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Emptying both folders makes the item count passed to open count only the files this test
        // wrote; mkdirs runs first so that listFiles has a directory to read.
        for (String dir : new String[] {StoragePaths.mediaDir, StoragePaths.editDir}) {
            new File(dir).mkdirs();
            for (File f : new File(dir).listFiles()) {
                f.delete();
            }
        }
    }

    /** A 2:1 JPEG of noise (so that it is large) named like the camera names them. */
    private static File photo(String path, int width) throws Exception {
        // The height is half the width, so the default width of 64 gives a 64x32 picture.
        Bitmap bitmap = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
        // Seeding with the width gives the same noise, and so the same file bytes, for a given
        // size on every run.
        Random random = new Random(width);
        for (int y = 0; y < width / 2; y++) {
            for (int x = 0; x < width; x++) {
                // The alpha is forced opaque and each pixel gets a random 24-bit colour; the noise
                // barely compresses, so the JPEG stays large.
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        File f = new File(path);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    /**
     * The default width of 64 in the media folder puts the picture on the phone tab.
     */
    private static File photo(String name) throws Exception {
        return photo(StoragePaths.mediaDirSlash + name, 64);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds: each advances the main looper's clock by 50 ms, up to 30 s in all,
        // and sleeps 10 ms of real time so the gallery's worker threads can make progress.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // If the condition never held, the test fails here rather than asserting against a
        // half-finished screen.
        assertTrue(done.getAsBoolean());
    }

    private void open(int items) throws InterruptedException {
        gallery = Robolectric.buildActivity(UI_PhoneGalleryController.class).setup().get();
        // Ready means three things: the adapter exists, the busy flag has cleared and the
        // adapter's count equals items.
        waitFor(() -> gallery.viewState.thumbnailAdapter != null && !gallery.busyFlag
                && gallery.viewState.thumbnailAdapter.getCount() == items);
    }

    /** The host's active network gets Internet access (it has none at first). */
    private void online() {
        ConnectivityManager cm = (ConnectivityManager) gallery.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only the active network's capabilities are replaced; code that looks for
        // NET_CAPABILITY_INTERNET on it then sees the device as online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private GridView grid() {
        return (GridView) gallery.findViewById(R.id.GV_ui_multiview_HeaderGridView);
    }

    /** Selects positions through the screen's own long-press and tap listeners. */
    private void select(int... positions) throws Exception {
        // A long press on the first position starts selection, and taps on the rest add them;
        // positions must not be empty, or positions[0] throws. Both listeners get a null item
        // view.
        Field f = UI_PhoneGalleryController.class.getDeclaredField("itemLongClickListener");
        f.setAccessible(true);
        ((AdapterView.OnItemLongClickListener) f.get(gallery)).onItemLongClick(grid(), null, positions[0], positions[0]);
        f = UI_PhoneGalleryController.class.getDeclaredField("itemClickListener");
        f.setAccessible(true);
        for (int i = 1; i < positions.length; i++) {
            ((AdapterView.OnItemClickListener) f.get(gallery)).onItemClick(grid(), null, positions[i], positions[i]);
        }
    }

    private void click(int id) {
        gallery.findViewById(id).performClick();
        // Idling runs the work the click posted, so the asserts that follow see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToastText)).getText().toString();
    }

    /** The WeChat app is not here: the SDK's API object records the requests handed to it. */
    private List<BaseReq> recordWeChatRequests() throws Exception {
        // Copy-on-write because the proxy may add from the gallery's worker thread while the test
        // thread polls the list.
        List<BaseReq> sent = new CopyOnWriteArrayList<>();
        WxShareHelper.init(gallery, gallery.getCacheDir().getPath(), "YOUR_WECHAT_APP_ID");
        Field instance = WxShareHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field api = WxShareHelper.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        // The proxy replaces the helper's API object after init has created the singleton. It
        // keeps every sendReq argument, answers true to any boolean method so that installed and
        // supported checks pass, and returns null from anything else.
        api.set(instance.get(null), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        return sent;
    }

    @Test
    public void photoSharedToWeChatFriendIsUploadedAndWeChatsAnswerShown() throws Exception {
        ShareServer server = new ShareServer();
        // Set before the share starts, so the upload goes to the local server.
        System.setProperty("share.api.url", server.apiUrl());
        try {
            File photo = photo("IMG_20240102_030405.jpg");
            open(1);
            online();
            List<BaseReq> sent = recordWeChatRequests();
            PackageInfo weChat = new PackageInfo();
            weChat.packageName = "com.tencent.mm";
            weChat.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
            // Installing a package under WeChat's package name, with one signature, is what makes
            // the share panel show the WeChat container.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
            select(0);
            // With WeChat installed the share panel offers it: its friend button, then a title and post (8972).
            click(R.id.IB_ui_multiview_btnShareTab);
            waitFor(() -> gallery.findViewById(R.id.FL_ui_Share_Wechat_Container).getVisibility() == android.view.View.VISIBLE);
            click(R.id.IB_ui_Share_Wechat_Button);
            ((EditText) gallery.findViewById(R.id.ET_ui_Gallery_ShareOnWeiboEditText)).setText("my trip");
            click(R.id.B_ui_ShareOnWeibo_Post_Button);
            // The post button starts the upload at once; the wait below covers its completion.
            assertTrue(gallery.isWeiboUploading());
            // Done means a request has been handed to the proxy and the progress layout has gone.
            waitFor(() -> !sent.isEmpty() && !gallery.isProgressLayoutVisible());
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            assertEquals("my trip", req.message.title);
            String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
            // The webpage URL in the request must be one the server knows, and the bytes stored
            // under it must equal the photo file.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), server.sharedMedia(url));
            // The thumbnail must be non-empty and at most 32 KiB (32768 bytes).
            assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
            assertEquals(gallery.getString(R.string.share_upload_done), toast());

            // WeChat answers through WXEntryActivity: shown, and the selection ends.
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            // The reply comes in through a separately built WXEntryActivity; a cancel code must
            // still end the gallery's selection (gridMode 0) and show the cancelled toast.
            Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
            waitFor(() -> gallery.viewState.gridMode == 0);
            assertEquals(gallery.getString(R.string.share_result_cancelled), toast());
        } finally {
            server.stop();
            // Cleared so that later tests use the default upload address again.
            System.clearProperty("share.api.url");
        }
    }

    /** The album's Weibo button previews one picture's centre square, whatever its shape. */
    @Test
    public void theWeiboPanelPreviewsASquarePortraitOrUndecodablePicture() throws Exception {
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // With a package installed under Weibo's package name, the album tab offers the Weibo
        // button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
        // A square, a portrait and a landscape size, so the centre-square crop is checked for each
        // shape.
        int[][] sizes = {{512, 512}, {256, 512}, {512, 256}};
        for (int i = 0; i < 3; i++) {
            // Index i gives names ending 00, 01 and 02; the last one, the 512x256 picture, is the
            // one damaged below.
            try (FileOutputStream out = new FileOutputStream(StoragePaths.editDir + "IMG_2024010" + i + "_030405.jpg")) {
                Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // one has its grid thumbnail, but its file is damaged
        new File(StoragePaths.editThumbnailDir).mkdirs();
        File damaged = new File(StoragePaths.editDir + "IMG_20240102_030405.jpg");
        // The good JPEG becomes the grid thumbnail, and its own path is then rewritten with three
        // bytes that cannot be decoded.
        Files.move(damaged.toPath(), new File(StoragePaths.editThumbnailDir + damaged.getName()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.write(damaged.toPath(), new byte[] {1, 2, 3});
        open(0);
        online();
        ((android.support.design.widget.TabLayout) gallery.findViewById(R.id.TL_ui_multiview_HeaderTabLayout)).getTabAt(2).select();
        waitFor(() -> gallery.viewState.mediaTab == 3 && gallery.viewState.thumbnailAdapter.getCount() == 3);
        android.widget.ImageView preview = gallery.findViewById(R.id.IV_Share_OnWeibo_Photo);
        for (int i = 0; i < 3; i++) {
            // The first pass long-presses item 0; later passes long-press item i and tap item i -
            // 1, the item the previous pass selected.
            select(i == 0 ? new int[] {0} : new int[] {i, i - 1});
            click(R.id.IB_ui_multiview_btnShareTab);
            click(R.id.IB_ui_Share_Weibo_Button);
            // Grid order need not follow i, so the damaged case is picked by file name.
            if (gallery.viewState.mediaItems.getFileName(i).equals(damaged.getName())) {
                // An undecodable file leaves the preview with no drawable rather than a
                // placeholder.
                assertNull(preview.getDrawable());
            } else {
                Bitmap shown = ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap();
                assertFalse(shown.isRecycled());
                // A square bitmap proves the centre crop whatever the source's shape; it must not
                // have been recycled while still shown.
                assertEquals(shown.getWidth(), shown.getHeight());
            }
            click(R.id.IB_ui_ShareOnWeibo_Back_Button);
            // Runs the delayed messages posted by the back button before the next pass opens the
            // panel again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /** Posts the album's edit on Weibo (installed) with a comment, from a selection. */
    private File postOnWeibo(WeiboUploadServer server, String comment) throws Exception {
        // Must be set before the post so that the chunks go to this server.
        System.setProperty("weibo.upload.host", server.host());
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
        // A 512x256 noise JPEG, the album tab's only item.
        File edit = photo(StoragePaths.editDir + "Mini360_Edit_1.jpg", 512);
        open(0);
        online();
        android.support.design.widget.TabLayout tabs = gallery.findViewById(R.id.TL_ui_multiview_HeaderTabLayout);
        tabs.getTabAt(2).select();
        waitFor(() -> gallery.viewState.mediaTab == 3 && gallery.viewState.thumbnailAdapter.getCount() == 1);
        select(0);
        click(R.id.IB_ui_multiview_btnShareTab);
        // The album tab offers Weibo and "More".
        assertTrue(gallery.isShareLayoutVisible());
        // The assert needs the Weibo container shown on the album tab.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.FL_ui_Share_Weibo_Container).getVisibility());
        click(R.id.IB_ui_Share_Weibo_Button);
        ((EditText) gallery.findViewById(R.id.ET_ui_Gallery_ShareOnWeiboEditText)).setText(comment);
        // Returns as soon as the upload has started; callers wait for the outcome themselves.
        click(R.id.B_ui_ShareOnWeibo_Post_Button);
        return edit;
    }

    @Test
    public void weiboPostWithCommentUploadsEveryChunk() throws Exception {
        WeiboUploadServer server = new WeiboUploadServer(64);
        try {
            File edit = postOnWeibo(server, "over the bay");
            // The wait needs the server to have put an upload together and the progress layout to
            // be gone.
            waitFor(() -> server.lastJoined() != null && !gallery.isProgressLayoutVisible());
            assertArrayEquals(Files.readAllBytes(edit.toPath()), server.file(server.lastJoined()));
            // The status text arrives at the server with a trailing NUL character.
            assertEquals("over the bay\0", server.statusText(server.lastJoined()));
            // A finished post ends the selection.
            assertEquals(0, gallery.viewState.gridMode);
        } finally {
            server.stop();
            System.clearProperty("weibo.upload.host");
        }
    }

    @Test
    public void weiboUploadIsCancelledFromItsProgress() throws Exception {
        WeiboUploadServer server = new WeiboUploadServer(1);
        try {
            postOnWeibo(server, "over the bay");
            // The busy button shows while chunks are still being sent; clicking it cancels the
            // upload.
            waitFor(() -> gallery.findViewById(R.id.B_ui_Gallery_Busy_Button).getVisibility() == View.VISIBLE);
            click(R.id.B_ui_Gallery_Busy_Button);
            waitFor(() -> !gallery.isProgressLayoutVisible());
            assertEquals(gallery.getString(R.string.share_upload_cancelled), toast());
            // No upload was ever put together on the server.
            assertNull(server.lastJoined());
        } finally {
            server.stop();
            System.clearProperty("weibo.upload.host");
        }
    }

    /** The phone's media store (not in the host): content ids of the files it holds. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Maps file paths to content ids; tests fill it before the gallery asks and may clear it
         * to simulate a file that is not indexed.
         */
        static final Map<String, Long> ids = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are the caller's projection, so the single id value lands in
            // the first projected column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first selection argument is looked up, as a path; a known path gives one
            // row, and an unknown one an empty cursor. A null args array throws here.
            if (ids.containsKey(args[0])) {
                cursor.addRow(new Object[] {ids.get(args[0])});
            }
            return cursor;
        }

        /**
         * Every other operation does nothing and returns null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void moreStartsTheChooserWithTheSelectedFilesAndItsReturnEndsTheSelection() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The newer photo gets id 12 and the older gets 11.
        MediaStoreProvider.ids.put(photo("IMG_20240102_030405.jpg").getPath(), 11L);
        MediaStoreProvider.ids.put(photo("IMG_20240103_030405.jpg").getPath(), 12L);
        open(2);
        online();
        select(0, 1);
        // The phone tab's only target is "More": the chooser opens at once.
        click(R.id.IB_ui_multiview_btnShareTab);
        // The gallery wraps its send intent in a chooser, which is the next activity it starts.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Newest first puts the id-12 photo at position 0, so the URIs follow the selection order
        // 0, 1.
        assertEquals(List.of(Uri.parse("content://media/external/images/media/12"),
                Uri.parse("content://media/external/images/media/11")), uris);
        // The protect layout covers the screen while the chooser is away.
        assertTrue(gallery.isProtectLayoutShowing());
        // The chooser's result alone ends the selection and removes the protect layout.
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor(() -> !gallery.isProtectLayoutShowing());
        assertEquals(0, gallery.viewState.gridMode);
        // The single view's share button shares the viewed file.
        Field f = UI_PhoneGalleryController.class.getDeclaredField("itemClickListener");
        f.setAccessible(true);
        ((AdapterView.OnItemClickListener) f.get(gallery)).onItemClick(grid(), null, 1, 1);
        waitFor(() -> gallery.modeMain.getCurrentMode() == 1059);
        click(R.id.IB_ui_singleview_btnShareTab);
        send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A single file is sent with ACTION_SEND and one EXTRA_STREAM rather than a list.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/11"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // a file the media store has not indexed yet: the chooser still opens
        MediaStoreProvider.ids.clear();
        click(R.id.IB_ui_singleview_btnShareTab);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void shareChecksRefuseAMixTenPhotosAndNoNetwork() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten photos whose names end 00 to 09.
            photo("IMG_2024010" + i + "_030405.jpg");
        }
        File video = new File(StoragePaths.mediaDirSlash + "VID_20231201_030405.mp4");
        // Four placeholder bytes; the shadow retriever below makes the gallery read the file as a
        // 64x32 video lasting 5000 ms.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // Eleven items: ten photos and the video.
        open(11);
        // no network: the dialog, nothing shared
        select(0);
        click(R.id.IB_ui_multiview_btnShareTab);
        // Offline, the share button opens the no-internet dialog instead of the panel.
        assertEquals(gallery.getString(R.string.gallery_no_internet_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TV_DialogTitle)).getText().toString());
        online();
        // newest first: the video is last
        select(10);
        click(R.id.IB_ui_multiview_btnShareTab);
        // The video on its own is refused with the photo/video toast.
        assertEquals(gallery.getString(R.string.cant_show_photo_video_description), toast());
        // Ten items, the video and nine photos: the toast checked is the nine-photo one.
        select(10, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        click(R.id.IB_ui_multiview_btnShareTab);
        assertEquals(gallery.getString(R.string.only_nine_photo_description), toast());
        // None of the refusals left a covering layout, an open share panel or a started activity
        // behind.
        assertFalse(gallery.isProtectLayoutShowing() || gallery.isShareLayoutVisible());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }
}
