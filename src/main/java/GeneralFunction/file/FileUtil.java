package GeneralFunction.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** File and folder helpers for the app's media storage. */
public class FileUtil {

    /** The app folder inside a storage root: the video thumbnails sit in its VideoThumbnail/. */
    private static final String APP_DIR = "/Android/data/com.fenrotor.mini/";

    /** The phone's shared storage, the root of every app folder (StoragePaths). */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void copyFile(String source, String target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Tells the media store that the file at path was added, changed or removed. */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }

    /** Deletes a media file and tells the media store. */
    public static boolean deleteMediaFile(String path, Context context) {
        boolean deleted = new File(path).delete();
        scanMediaFile(context, path);
        return deleted;
    }

    /** Deletes every file and folder inside dir; dir itself stays (and is made when missing). */
    public static void clearDirectory(String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    clearDirectory(child.getPath());
                }
                child.delete();
            }
        }
    }

    /** "VID_20141013_190108.mp4" → "VID_20141013_190108.jpg". */
    public static String toThumbnailName(String fileName) {
        return replaceExtension(fileName, "jpg");
    }

    /** The extension after the last dot of the name, lower case; null when there is none. */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The path with its extension replaced (or added): ("a/b.mp4", "tmp") → "a/b.tmp". */
    public static String replaceExtension(String path, String extension) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String stem = dot > slash ? path.substring(0, dot) : path;
        return stem + "." + extension;
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**
     * The gallery name for a finished file, in its own folder: IMG_ or VID_ (mp4) and the file's
     * time as yyyyMMdd_HHmmss, e.g. ".../VID_20141013_190108.mp4" (the name the gallery scan
     * indexes). A time already taken by another file moves on a second.
     */
    public static String getNewFileName(String path) {
        File file = new File(path);
        String extension = getExtension(path);
        String prefix = "mp4".equals(extension) ? "VID_" : "IMG_";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        long time = file.lastModified();
        File target;
        do {
            target = new File(file.getParentFile(), prefix + format.format(new Date(time))
                    + (extension == null ? "" : "." + extension));
            time += 1000;
        } while (target.exists() && !target.equals(file));
        return target.getPath();
    }

    /**
     * Where a video's thumbnail lives: VideoThumbnail/ in the app folder of the video's storage
     * (the phone, or the SD card the video is on).
     */
    public static String getThumbnailPath(String videoPath) {
        int app = videoPath.indexOf(APP_DIR);
        String root = app >= 0 ? videoPath.substring(0, app) : getStorageRoot();
        return root + APP_DIR + "VideoThumbnail/" + toThumbnailName(new File(videoPath).getName());
    }

    /**
     * Writes a JPEG thumbnail of a video (a frame) or a photo (decoded at most 1024 px wide) to
     * thumbnailPath, making its folder.
     *
     * @return whether the thumbnail was written
     */
    public static boolean createThumbnail(String path, String thumbnailPath) {
        Bitmap bitmap;
        if ("mp4".equals(getExtension(path))) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        } else {
            bitmap = decodeSampled(path, 1024);
        }
        if (bitmap == null) {
            return false;
        }
        try {
            new File(thumbnailPath).getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(thumbnailPath);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /** Decodes an image file scaled down by a power of two until it is at most maxWidth wide. */
    public static Bitmap decodeSampled(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
