/*
 * Copies every Builder field into final fields once, so a GridConfig can't change after it is
 * built. The Builder stays freely editable and reusable. Callers set the Builder's public fields
 * directly, then pass the Builder to the constructor.
 */
package ui_Controller.CustomWidget;

/** How the thumbnail grid loads and shows its thumbnails. Built with GridConfig.Builder. */
public class GridConfig {

    /** Bytes of thumbnails kept in memory. */
    public final int cacheSize;
    /** Most pixels of a thumbnail (width × height); larger images are decoded scaled down. */
    public final int maxFileSize;
    /** Threads that make thumbnails. */
    public final int threadCount;
    /** Folder (ending in "/") of the photo thumbnails. */
    public final String thumbnailDirectory;
    /** Padding around each thumbnail, in pixels. */
    public final int columnSpacing;
    /** Shows the file name under each thumbnail. */
    public final boolean showLabels;
    /** Keeps decoded thumbnails in memory. */
    public final boolean enableCache;
    /** Items after a shown one whose thumbnails are made ahead. */
    public final int prefetchCount;

    public GridConfig(Builder builder) {
        cacheSize = builder.cacheSize;
        maxFileSize = builder.maxFileSize;
        threadCount = builder.threadCount;
        thumbnailDirectory = builder.thumbnailDirectory;
        columnSpacing = builder.columnSpacing;
        showLabels = builder.showLabels;
        enableCache = builder.enableCache;
        prefetchCount = builder.prefetchCount;
    }

    public static class Builder {
        /**
         * The default is 4 MiB. The adapter raises values below 1 to 1 byte.
         */
        public int cacheSize = 4 * 1024 * 1024;
        /**
         * 250000 pixels: for example, 500x375 = 187500 fits, but 1000x750 = 750000 doesn't.
         */
        public int maxFileSize = 250000;
        /**
         * The adapter raises values below 1 to 1 thread.
         */
        public int threadCount = 1;
        /**
         * Null turns off both reading and saving thumbnail files.
         */
        public String thumbnailDirectory = null;
        public int columnSpacing = 0;
        public boolean showLabels = false;
        public boolean enableCache = true;
        public int prefetchCount = 0;
    }
}
