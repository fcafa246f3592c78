/*
 * Declares three static native methods that work on image files given by path; the native library
 * must be loaded before the first call, or the call fails with an UnsatisfiedLinkError.
 */
package com.ralrolix.gfax;

// image work in the imgnativeinterface library, loaded by Main
public class FaxNative {
	public static native String find4Point(String path);

	public static native int binaryProc(int wipe, String src, String dst, int nsubphase);

	public static native int cutImage(String src, float[] coords, String dst);
}
