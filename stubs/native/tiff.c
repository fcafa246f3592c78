/*
 * Stand-in for the tiff library that TiffDecoder loads: reads the pages of a TIFF file over
 * Debian's libtiff. One file is open at a time; with none open, every call answers 0.
 */
#include <jni.h>
#include <stdlib.h>
#include <tiffio.h>

static TIFF *tif = NULL;

static jint field(ttag_t tag)
{
	uint32_t value = 0;
	if (tif)
		TIFFGetField(tif, tag, &value);
	return (jint)value;
}

static jfloat resolution(ttag_t tag)
{
	float value = 0;
	if (tif)
		TIFFGetFieldDefaulted(tif, tag, &value);
	return value;
}

JNIEXPORT jint JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffOpen(JNIEnv *env, jclass cls, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (tif)
		TIFFClose(tif);
	tif = TIFFOpen(path, "r");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return tif ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffClose(JNIEnv *env, jclass cls)
{
	if (tif)
		TIFFClose(tif);
	tif = NULL;
}

JNIEXPORT jint JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffGetWidth(JNIEnv *env, jclass cls)
{
	return field(TIFFTAG_IMAGEWIDTH);
}

JNIEXPORT jint JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffGetHeight(JNIEnv *env, jclass cls)
{
	return field(TIFFTAG_IMAGELENGTH);
}

JNIEXPORT jint JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffGetTotalPages(JNIEnv *env, jclass cls)
{
	return tif ? TIFFNumberOfDirectories(tif) : 0;
}

JNIEXPORT jint JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffGotoPage(JNIEnv *env, jclass cls, jint page)
{
	return tif ? TIFFSetDirectory(tif, (tdir_t)page) : 0;
}

JNIEXPORT jfloat JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffGetXResolution(JNIEnv *env, jclass cls)
{
	return resolution(TIFFTAG_XRESOLUTION);
}

JNIEXPORT jfloat JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffGetYResolution(JNIEnv *env, jclass cls)
{
	return resolution(TIFFTAG_YRESOLUTION);
}

/* the page's pixels as ARGB, top row first */
JNIEXPORT jintArray JNICALL Java_com_ralrolix_gfax_utils_TiffDecoder_nativeTiffGetBytes(JNIEnv *env, jclass cls)
{
	uint32_t w = field(TIFFTAG_IMAGEWIDTH), h = field(TIFFTAG_IMAGELENGTH);
	uint32_t *raster = tif ? _TIFFmalloc((tsize_t)w * h * sizeof(uint32_t)) : NULL;
	if (!raster || !TIFFReadRGBAImageOriented(tif, w, h, raster, ORIENTATION_TOPLEFT, 0)) {
		if (raster)
			_TIFFfree(raster);
		return NULL;
	}
	for (size_t i = 0; i < (size_t)w * h; i++) {
		uint32_t p = raster[i];
		raster[i] = (TIFFGetA(p) << 24) | (TIFFGetR(p) << 16) | (TIFFGetG(p) << 8) | TIFFGetB(p);
	}
	jintArray pixels = (*env)->NewIntArray(env, (jsize)(w * h));
	(*env)->SetIntArrayRegion(env, pixels, 0, (jsize)(w * h), (jint *)raster);
	_TIFFfree(raster);
	return pixels;
}
