package GeneralFunction.file;

import android.os.Environment;

/** File and folder helpers for the app's media storage. */
public class FileUtil {

    /** The phone's shared storage, the root of every app folder (StoragePaths). */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
