/*
 * Gives the two thumbnail directories of StoragePaths a second name; both hold the same strings,
 * built once from the storage root.
 */
package ui_Controller.config;

public class ThumbnailPaths {

    // ==============================================================================================
    // Application Thumbnails
    // - Thumbnail from MediaFile
    // - Thumbnail MediaFile for editing.
    // ==============================================================================================
    public final static String thumbnailDir = StoragePaths.thumbnailDir;
    public final static String editThumbnailDir = StoragePaths.editThumbnailDir;

}
