/*
 * Static JNI bindings to the native "tiff" library, loaded when the class initializes. No method
 * except nativeTiffOpen takes a file argument, so they act on whatever nativeTiffOpen set up
 * natively.
 */
package com.ralrolix.gfax.utils;

public class TiffDecoder {

    static {
        System.loadLibrary("tiff");
    }

    public static native int nativeTiffOpen(String tiffFilePath);

    public static native void nativeTiffClose();

    public static native int nativeTiffGetWidth();

    public static native int nativeTiffGetHeight();

    public static native int[] nativeTiffGetBytes();

    public static native int nativeTiffGetTotalPages();
    
    public static native int nativeTiffGotoPage(int pageNo);

	public static native float nativeTiffGetXResolution();
	
    public static native float nativeTiffGetYResolution();

}
