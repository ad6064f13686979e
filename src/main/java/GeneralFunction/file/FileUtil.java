package GeneralFunction.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** File and folder helpers for the app's media storage. */
public class FileUtil {

    /** The phone's shared storage, the root of every app folder (StoragePaths). */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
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

    /** Deletes a media file and tells the media store it is gone. */
    public static boolean deleteFile(String path, Context context) {
        boolean deleted = new File(path).delete();
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        return deleted;
    }

    /** path with its extension (or none) replaced by extension. */
    public static String replaceExtension(String path, String extension) {
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        return (dot > slash ? path.substring(0, dot) : path) + "." + extension;
    }

    /** The media name for a file: its time, yyyyMMdd_HHmmss, in its folder, with _n when taken. */
    public static String getNewFileName(String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        String base = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(file.lastModified()));
        File target = new File(file.getParentFile(), base + extension);
        for (int n = 1; target.exists() && !target.equals(file); n++) {
            target = new File(file.getParentFile(), base + "_" + n + extension);
        }
        return target.getPath();
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
