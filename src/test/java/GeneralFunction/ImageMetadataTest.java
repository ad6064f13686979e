/*
 * Tests ImageMetadata, which copies a JPEG to a separate output path with a byte payload stored in
 * its EXIF data, reads that payload back, and reports the image's width and length. jpeg() writes
 * a 32×16 JPEG and, when asked, adds EXIF width and length tags. Only files with those tags are
 * accepted for writing.
 */
package GeneralFunction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageMetadataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String jpeg(String name, boolean withExif) throws Exception {
        File f = tmp.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (withExif) {
            // Saving the two tags is what gives the file the EXIF data that writeMetadataBytes
            // needs; the file written without them is the one rejected with -4 below.
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "32");
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "16");
            exif.saveAttributes();
        }
        return f.getPath();
    }

    @Test
    public void blendingTagIsWrittenAndReadBack() throws Exception {
        String in = jpeg("in.jpg", true);
        String out = new File(tmp.getRoot(), "out.jpg").getPath();
        // A file that has EXIF data but no payload yet reads as null.
        assertNull(ImageMetadata.readMetadataBytes(in));

        assertEquals(0, ImageMetadata.writeMetadataBytes(in, out, "BlendingOptimized".getBytes()));
        assertArrayEquals("BlendingOptimized".getBytes(), ImageMetadata.readMetadataBytes(out));
        // The width and length read from the output show that the existing EXIF tags survive the
        // copy.
        assertEquals(32, ImageMetadata.getImageWidth(out));
        assertEquals(16, ImageMetadata.getImageLength(out));
        // Writing again replaces the tag rather than adding a second one.
        String again = new File(tmp.getRoot(), "again.jpg").getPath();
        assertEquals(0, ImageMetadata.writeMetadataBytes(out, again, "x".getBytes()));
        assertArrayEquals("x".getBytes(), ImageMetadata.readMetadataBytes(again));
    }

    @Test
    public void refusesSamePathAndFileWithoutExif() throws Exception {
        String plain = jpeg("plain.jpg", false);
        // Identical input and output paths give -1 even for a file without EXIF, so the path check
        // comes before the EXIF check that yields -4.
        assertEquals(-1, ImageMetadata.writeMetadataBytes(plain, plain, new byte[1]));
        assertEquals(-4, ImageMetadata.writeMetadataBytes(plain, plain + "2", new byte[1]));
        // No EXIF data also reads as null rather than failing.
        assertNull(ImageMetadata.readMetadataBytes(plain));
    }
}
