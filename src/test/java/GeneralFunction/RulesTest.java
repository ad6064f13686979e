/*
 * Groups short rule tests for several small helpers. The helpers are AES hex encryption and key
 * normalisation, DimensionBuilder's fallback to its base value, TrackSelector's mime-prefix lookup
 * and H.264 key-frame detection. The rest are ValueConverter's clamping of rows to camera values,
 * NetworkUtil's reading of the active network, and SortableItem ordering. Each test builds its own
 * inputs and shares no state with the others.
 */
package GeneralFunction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import GeneralFunction.video.TrackSelector;
import common.message.ValueConverter;
import common.net.util.NetworkUtil;
import ui_Controller.state.SortableItem;

/** The rules of the small helpers, grouped. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aesRoundTripAndKeyPadding() {
        String hex = AesCrypto.encryptToHex("camera 360°", "abc");
        // The output is uppercase hex only.
        assertTrue(hex.matches("[0-9A-F]+"));
        // "camera 360°" is 12 UTF-8 bytes (° takes two), so 24 hex characters: the ciphertext is
        // exactly as long as the plaintext, with no block padding added.
        assertEquals("camera 360°".getBytes(java.nio.charset.StandardCharsets.UTF_8).length * 2, hex.length());
        assertEquals("camera 360°", AesCrypto.decryptFromHex(hex, "abc"));
        // Short keys are padded with '0', long ones cut to 16 characters.
        assertEquals(hex, AesCrypto.encryptToHex("camera 360°", "abc0000000000000"));
        assertEquals(AesCrypto.encryptToHex("x", "0123456789abcdef"), AesCrypto.encryptToHex("x", "0123456789abcdefXYZ"));
        // A key differing in one character does not give back the plaintext.
        assertNotEquals("camera 360°", AesCrypto.decryptFromHex(hex, "abd"));
        byte[] raw = {0, 1, (byte) 0xFF, 42};
        // The byte-array API round-trips arbitrary bytes, including 0 and 0xFF, with a
        // one-character key.
        assertArrayEquals(raw, AesCrypto.decrypt(AesCrypto.encrypt(raw, "k"), "k"));
        // Each byte becomes two uppercase digits with the leading zero kept.
        assertEquals("00FF0A", AesCrypto.toHex(new byte[]{0, (byte) 0xFF, 10}));
    }

    @Test
    public void aesKeyWithNonAsciiCharactersWorks() {
        // Padded to 16 characters, "schlüssel" is 17 bytes in UTF-8.
        String hex = AesCrypto.encryptToHex("camera", "schlüssel");
        assertEquals("camera", AesCrypto.decryptFromHex(hex, "schlüssel"));
        // Keys are compared case-sensitively, so changing only the last letter's case changes the
        // output.
        assertNotEquals(hex, AesCrypto.encryptToHex("camera", "schlüsseL"));
    }

    @Test
    public void dimensionBuilderFallsBackToTheBase() {
        // Base 30, with overrides of 25 for the icon size and 27 for the maximum width.
        DimensionBuilder sizes = new DimensionBuilder(30).setIconSize(25).setMaxWidth(27);
        // Key 8 returns the icon size and key 5 the maximum width; any other key, such as 3 or 12,
        // falls back to the base.
        assertEquals(25, sizes.getDimension(8));
        assertEquals(27, sizes.getDimension(5));
        assertEquals(30, sizes.getDimension(3));
        assertEquals(30, sizes.getDimension(12));
    }

    @Test
    public void trackSelectorPicksTheFirstMatchingPrefix() throws Exception {
        DataSource source = DataSource.toDataSource("/clip.mp4");
        // The audio track is index 0 and the video track index 1, so a match has to skip the first
        // track.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new byte[4]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1920, 960), new byte[4]);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource("/clip.mp4");
        assertEquals("video/avc", TrackSelector.findTrackByMime(extractor, "video/").getString(MediaFormat.KEY_MIME));
        // The lookup also selects the matching track on the extractor, which is why its sample
        // track index is now 1.
        assertEquals(1, extractor.getSampleTrackIndex());
        // It returns null when no track's mime starts with the prefix.
        assertNull(TrackSelector.findTrackByMime(extractor, "text/"));
    }

    @Test
    public void keyFramesAreIdrOrSps() {
        // 4-byte start code followed by NAL header 0x65, whose low five bits give type 5 (IDR).
        assertTrue(FrameUtil.isKeyFrame(new byte[]{0, 0, 0, 1, 0x65, 9}));
        // 3-byte start code; the first NAL is type 9, and scanning continues to the second start
        // code, whose header 0x67 is type 7 (SPS).
        assertTrue(FrameUtil.isKeyFrame(new byte[]{0, 0, 1, 0x09, 0x10, 0, 0, 1, 0x67}));
        // 0x41 is type 1, a non-IDR slice.
        assertFalse(FrameUtil.isKeyFrame(new byte[]{0, 0, 0, 1, 0x41, 9}));
        // 0x65 before any start code is not treated as a NAL header, and the trailing start code
        // has no header byte after it.
        assertFalse(FrameUtil.isKeyFrame(new byte[]{0x65, 0, 0, 1}));
        assertFalse(FrameUtil.isKeyFrame(null));
    }

    @Test
    public void valueConverterClampsRowsToCameraValues() {
        // A row of -1 still yields 1920 rather than failing, and row 5 gives 1280.
        assertEquals(1920, ValueConverter.toVideoResolution(-1));
        assertEquals(1280, ValueConverter.toVideoResolution(5));
        assertEquals(10, ValueConverter.toFps(3));
        // Rows 0, 1 and 6 give -20, -17 and 0, and row 40 is clamped to the top value 20.
        assertEquals(-20, ValueConverter.toEvb(0));
        assertEquals(-17, ValueConverter.toEvb(1));
        assertEquals(0, ValueConverter.toEvb(6));
        assertEquals(20, ValueConverter.toEvb(40));
        assertEquals(4, ValueConverter.toWaterMark(9));
        assertEquals(0, ValueConverter.toShutterSound(2));
    }

    @Test
    public void networkStateFromTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cellular transport without the internet capability: the connection type is mobile, yet
        // the network is not counted as available.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals(NetworkUtil.TYPE_MOBILE, NetworkUtil.getConnectionType(context));
        assertFalse(NetworkUtil.isNetworkAvailable(context));
        // The capability is added to the object already registered, and NetworkUtil sees it on its
        // next call.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertTrue(NetworkUtil.isNetworkAvailable(context));
        // Clearing the active NetworkInfo makes both calls report no network, even though the
        // capabilities stay registered.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkUtil.TYPE_NONE, NetworkUtil.getConnectionType(context));
        assertFalse(NetworkUtil.isNetworkAvailable(context));
    }

    @Test
    public void sortableItemsOrderByRank() {
        // Ranks 3, 1 and 2 end up in ascending order; the boolean argument does not change that
        // order for these items.
        List<SortableItem> items = new ArrayList<>(Arrays.asList(new SortableItem(3, true), new SortableItem(1, false),
                new SortableItem(2, true)));
        Collections.sort(items);
        assertEquals(1, items.get(0).rank);
        assertEquals(3, items.get(2).rank);
    }
}
