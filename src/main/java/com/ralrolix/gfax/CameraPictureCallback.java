/*
 * Receives the JPEG bytes of a taken picture and stores them in the temp cache folder, named by
 * the current time in milliseconds. It then restarts the preview, which the camera stops when it
 * takes a picture.
 */
package com.ralrolix.gfax;

import android.hardware.Camera;

import com.ralrolix.gfax.utils.FileCache;

import java.io.ByteArrayInputStream;

class CameraPictureCallback implements Camera.PictureCallback {
	final CameraPreview preview;

	CameraPictureCallback(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		new FileCache(preview.getContext()).saveStream(new ByteArrayInputStream(data),
				System.currentTimeMillis() + ".jpg", "temp");
		preview.startPreview();
	}
}
