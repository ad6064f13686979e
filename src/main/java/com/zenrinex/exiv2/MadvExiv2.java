/*
 * Lazily created singleton whose native copyExifDate, taking input and output file names, comes
 * from the exiv2 library loaded at class initialization.
 */
package com.zenrinex.exiv2;

public class MadvExiv2 {
    private static MadvExiv2 instance = null;

    public synchronized static MadvExiv2 getInstance() {
        if(instance == null) instance = new MadvExiv2();
        return instance;
    }

    private MadvExiv2() {

    }

    public native boolean copyExifDate(String inFileName, String outFileName);

    static {
        System.loadLibrary("exiv2");
    }
}
