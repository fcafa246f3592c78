/*
 * Ties the camera in CameraPreview to its drawing surface: it opens the camera when the surface
 * appears and stops and releases it when the surface is destroyed.
 */
package com.ralrolix.gfax;

import android.view.SurfaceHolder;

class CameraSurfaceCallback implements SurfaceHolder.Callback{
	
	final CameraPreview owner;
	
	CameraSurfaceCallback(CameraPreview cameraPreview){
		owner=cameraPreview;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		System.out.println("surfaceChanged..................."+format+","+width+","+height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		owner.openCamera();
		// Lets the SurfaceView run onDraw, which it skips by default.
		owner.setWillNotDraw(false);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// release the camera
        if( owner.camera!=null){
        	owner.camera.stopPreview();
        	owner.camera.release();
        	// Clearing the field stops later calls from reaching a released camera and lets the
        	// next surfaceCreated open a new one.
        	owner.camera=null;
        }
	}
}
