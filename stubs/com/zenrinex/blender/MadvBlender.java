// Stand-in for the native blending library libblender.so (not to be had), which the app's
// MadvBlender wrapper loads: blending the lenses' seam is a renderer's work, so here the image is
// written out as it is.
package com.zenrinex.blender;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class MadvBlender {
    private static MadvBlender instance = null;

    public synchronized static MadvBlender getInstance() {
        if (instance == null) instance = new MadvBlender();
        return instance;
    }

    private MadvBlender() {
    }

    /** Writes the blended image of imgFile to outFile; false when imgFile can't be read. */
    public boolean imageBlenderWhole(String imgFile, String outFile) {
        try {
            Files.copy(Paths.get(imgFile), Paths.get(outFile), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
