package GeneralFunction.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public class TrackSelector {

    /** Selects the first track whose MIME type starts with the given prefix; null if none matches. */
    public static MediaFormat findTrackByMime(MediaExtractor extractor, String mime) {
        MediaFormat currentTrack;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            currentTrack = extractor.getTrackFormat(i);
            // Prefix match: "video/" accepts "video/avc"; the first match wins.
            if (currentTrack.getString(MediaFormat.KEY_MIME).startsWith(mime)) {
                // Selected before returning, so later extractor reads include this track.
                extractor.selectTrack(i);
                return currentTrack;
            }
        }
        return null;
    }
}
