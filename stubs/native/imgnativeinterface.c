/*
 * Stand-in for the imgnativeinterface library that Main loads for FaxNative: finds the page in a
 * photo, cuts a quadrilateral out of an image and turns an image black and white, over stb_image.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stb/stb_image.h>
#include <stb/stb_image_write.h>

static int write_image(const char *dst, int w, int h, int n, const unsigned char *pixels)
{
	const char *ext = strrchr(dst, '.');
	if (ext && strcasecmp(ext, ".png") == 0)
		return stbi_write_png(dst, w, h, n, pixels, w * n);
	return stbi_write_jpg(dst, w, h, n, pixels, 90);
}

/* mean grey level: the threshold between page and background */
static int mean_level(const unsigned char *grey, long count)
{
	long long sum = 0;
	for (long i = 0; i < count; i++)
		sum += grey[i];
	return count ? (int)(sum / count) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ralrolix_gfax_FaxNative_find4Point(JNIEnv *env, jclass cls, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	int w, h, n;
	unsigned char *grey = stbi_load(path, &w, &h, &n, 1);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!grey)
		return NULL;
	int level = mean_level(grey, (long)w * h);
	/* corners of the bright area: top-left has the least x+y, bottom-right the most,
	   top-right the most x-y, bottom-left the least x-y */
	long best[4] = { 0 };
	int pts[8], found = 0;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			if (grey[(long)y * w + x] <= level)
				continue;
			long key[4] = { -(x + y), x - y, y - x, x + y };
			for (int k = 0; k < 4; k++) {
				if (!found || key[k] > best[k]) {
					best[k] = key[k];
					pts[k * 2] = x;
					pts[k * 2 + 1] = y;
				}
			}
			found = 1;
		}
	}
	stbi_image_free(grey);
	/* no page when nothing is brighter than the rest, or the bright area is a line or a dot */
	if (!found || pts[2] - pts[0] < 2 || pts[5] - pts[1] < 2)
		return NULL;
	char text[128];
	snprintf(text, sizeof text, "%d,%d,%d,%d,%d,%d,%d,%d",
		 pts[0], pts[1], pts[2], pts[3], pts[4], pts[5], pts[6], pts[7]);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_com_ralrolix_gfax_FaxNative_binaryProc(JNIEnv *env, jclass cls, jint wipe,
								   jstring jsrc, jstring jdst, jint nsubphase)
{
	const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, jdst, NULL);
	int w, h, n, result = -1;
	unsigned char *grey = stbi_load(src, &w, &h, &n, 1);
	if (grey) {
		long count = (long)w * h;
		int level = mean_level(grey, count);
		for (long i = 0; i < count; i++)
			grey[i] = grey[i] > level ? 255 : 0;
		if (write_image(dst, w, h, 1, grey))
			result = 0; /* degrees of rotation applied */
		stbi_image_free(grey);
	}
	(*env)->ReleaseStringUTFChars(env, jsrc, src);
	(*env)->ReleaseStringUTFChars(env, jdst, dst);
	return result;
}

static double distance(const float *c, int a, int b)
{
	return hypot(c[a * 2] - c[b * 2], c[a * 2 + 1] - c[b * 2 + 1]);
}

/* coords: top-left, top-right, bottom-left, bottom-right; maps them onto an upright rectangle */
JNIEXPORT jint JNICALL Java_com_ralrolix_gfax_FaxNative_cutImage(JNIEnv *env, jclass cls, jstring jsrc,
								 jfloatArray jcoords, jstring jdst)
{
	const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, jdst, NULL);
	float c[8];
	(*env)->GetFloatArrayRegion(env, jcoords, 0, 8, c);
	int w, h, n, result = 0;
	unsigned char *in = stbi_load(src, &w, &h, &n, 3);
	int ow = (int)fmax(distance(c, 0, 1), distance(c, 2, 3));
	int oh = (int)fmax(distance(c, 0, 2), distance(c, 1, 3));
	if (in && ow > 0 && oh > 0) {
		/* projective map of the unit square (u, v) onto the quadrilateral */
		double x0 = c[0], y0 = c[1], x1 = c[2], y1 = c[3], x3 = c[4], y3 = c[5], x2 = c[6], y2 = c[7];
		double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
		double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
		double den = dx1 * dy2 - dx2 * dy1, g = 0, k = 0;
		if (den != 0) {
			g = (dx3 * dy2 - dx2 * dy3) / den;
			k = (dx1 * dy3 - dx3 * dy1) / den;
		}
		double a = x1 - x0 + g * x1, b = x3 - x0 + k * x3, d = y1 - y0 + g * y1, e = y3 - y0 + k * y3;
		unsigned char *out = malloc((size_t)ow * oh * 3);
		for (int j = 0; j < oh; j++) {
			for (int i = 0; i < ow; i++) {
				double u = (i + 0.5) / ow, v = (j + 0.5) / oh, q = g * u + k * v + 1;
				int sx = (int)((a * u + b * v + x0) / q), sy = (int)((d * u + e * v + y0) / q);
				sx = sx < 0 ? 0 : sx >= w ? w - 1 : sx;
				sy = sy < 0 ? 0 : sy >= h ? h - 1 : sy;
				memcpy(out + ((long)j * ow + i) * 3, in + ((long)sy * w + sx) * 3, 3);
			}
		}
		result = write_image(dst, ow, oh, 3, out) ? 1 : 0;
		free(out);
	}
	if (in)
		stbi_image_free(in);
	(*env)->ReleaseStringUTFChars(env, jsrc, src);
	(*env)->ReleaseStringUTFChars(env, jdst, dst);
	return result;
}
