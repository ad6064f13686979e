package ui_Controller.config;

import GeneralFunction.file.FileUtil;

/**
 * Storage path definitions for the application.
 *
 * All paths are constructed using FileUtil.getStorageRoot() as the root.
 */
public class StoragePaths {

    // ==============================================================================================
    // Root Directory
    // ==============================================================================================

    /** Root directory of all application data (from FileUtil.getStorageRoot()) */
    public final static String rootDir = FileUtil.getStorageRoot();

    // ==============================================================================================
    // App MediaFile Directories
    // ==============================================================================================

    /** Main MediaFile storage directory */
    public final static String mediaDir = rootDir + "/DCIM/Sample Cam";

    /** MediaFile storage directory with trailing slash (for string operations) */
    public final static String mediaDirSlash = rootDir + "/DCIM/Sample Cam/";

    /** Edit MediaFile storage directory */
    public final static String editDir = rootDir + "/DCIM/Sample Cam_Edit/";

    /** Videos recorded from the live view */
    public final static String videoRootDir = mediaDirSlash;

    // ==============================================================================================
    // Application Data Directories
    // ==============================================================================================

    /** Root application data directory */
    public final static String appDataDir = rootDir + "/Android/data/com.fenrotor.mini/";

    /** Quick view directory */
    public final static String quickViewDir = appDataDir + "QuickView/";

    /** Small thumbnail cache directory */
    public final static String tnThumbnailDir = appDataDir + "TNThumbnail/";

    /** Large thumbnail cache directory */
    public final static String largeThumbnailDir = appDataDir + "LargeThumbnail/";

    /** Runtime data directory */
    public final static String runTimeDir = appDataDir + "RunTime/";

    /** Application thumbnails directory */
    public final static String thumbnailDir = appDataDir + "Sample Cam_Thumbnail/";

    /** Edit MediaFile thumbnails directory */
    public final static String editThumbnailDir = appDataDir + "Sample Cam_Edit_Thumbnail/";

    /** OTA (Over The Air) update directory */
    public final static String otaDir = appDataDir + "OTA/";

    /** Firmware data directory */
    public final static String fwDataDir = appDataDir + "FwData/";

    // ==============================================================================================
    // Convenience constants
    // ==============================================================================================

    /** Root with trailing slash */
    public final static String rootDirSlash = rootDir + "/";

    // ==============================================================================================
    // Permissions
    // ==============================================================================================

    /** Required permissions for application functionality */
    public final static String[] requiredPermissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_CONTACTS,
    };
}
