/*
 * Checks two FileUtil path rules against a real temporary folder. A new name for a video matches
 * VID_, eight digits, an underscore, six digits and the .mp4 extension, and it moves to a later
 * name when that one is already on disk. A video's thumbnail path stays on the video's own storage
 * root, under VideoThumbnail.
 */
package GeneralFunction.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newNameFollowsTheGalleryPatternAndSkipsATakenTime() throws Exception {
        File video = tmp.newFile("clip.mp4");
        video.setLastModified(1715000000000L);
        String first = FileUtil.getNewFileName(video.getPath());
        assertTrue(new File(first).getName().matches("VID_[0-9]{8}_[0-9]{6}\\.mp4"));
        // Creating the first name on disk makes it taken, so the second call must return another
        // name in the same folder that sorts after the first.
        new File(first).createNewFile();
        String second = FileUtil.getNewFileName(video.getPath());
        assertTrue(second.compareTo(first) > 0);
        assertEquals(video.getParent(), new File(second).getParent());
    }

    @Test
    public void videoThumbnailStaysOnTheVideosStorage() {
        assertEquals("/storage/ABCD-1234/Android/data/com.fenrotor.mini/VideoThumbnail/VID_1.jpg",
                FileUtil.getThumbnailPath("/storage/ABCD-1234/Android/data/com.fenrotor.mini/DCIM/Madv Mini/VID_1.mp4"));
    }
}
