// Stand-in for the native EXIF library libexiv2.so (not to be had), which the app's MadvExiv2
// wrapper loads: copies the capture date tags from one JPEG to another with ExifInterface.
package com.zenrinex.exiv2;

import android.media.ExifInterface;

import java.io.IOException;

public class MadvExiv2 {
    private static MadvExiv2 instance = null;

    private static final String[] DATE_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED
    };

    public synchronized static MadvExiv2 getInstance() {
        if (instance == null) instance = new MadvExiv2();
        return instance;
    }

    private MadvExiv2() {
    }

    /** Copies inFileName's date tags into outFileName; false when either file can't be used. */
    public boolean copyExifDate(String inFileName, String outFileName) {
        try {
            ExifInterface in = new ExifInterface(inFileName);
            ExifInterface out = new ExifInterface(outFileName);
            for (String tag : DATE_TAGS) {
                String value = in.getAttribute(tag);
                if (value != null) {
                    out.setAttribute(tag, value);
                }
            }
            out.saveAttributes();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
