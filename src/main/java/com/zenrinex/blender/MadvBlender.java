/*
 * Lazily created singleton whose native imageBlenderWhole, taking an image path and a YAML path,
 * comes from the blender library loaded at class initialization.
 */
package com.zenrinex.blender;

public class MadvBlender {
    private static MadvBlender instance = null;

    public synchronized static MadvBlender getInstance() {
        if(instance == null) instance = new MadvBlender();
        return instance;
    }

    private MadvBlender() {

    }

    public native boolean imageBlenderWhole(String imgFile, String yamlFile);

    static {
        System.loadLibrary("blender");
    }
}
