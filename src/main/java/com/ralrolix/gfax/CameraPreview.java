/*
 * A SurfaceView that shows the live camera preview and takes still pictures. Its holder callback,
 * CameraSurfaceCallback, calls openCamera once the surface exists and releases the camera when the
 * surface goes away, so camera is null before creation and after destruction. openCamera opens the
 * camera, binds it to the holder, picks the largest picture size, sets the display rotation,
 * chooses a preview size that matches the window's shape and starts the preview. takePicture hands
 * the photo to CameraPictureCallback, and startPreview restarts the preview, which the camera
 * stops after each capture.
 */
package com.ralrolix.gfax;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView
{
	/**
	 * Null until the surface is created and again after it is destroyed; CameraSurfaceCallback
	 * writes it directly.
	 */
	Camera camera;
	private final String tag = "CameraPreview";
	String label;
	/**
	 * Read by setCameraOrientation; it stays 0 unless getCameraInstance has stored the back
	 * camera's index.
	 */
	private int cameraId;
	private Context context;
	/**
	 * Rotation in degrees last passed to setDisplayOrientation: 0, 90, 180 or 270.
	 */
	int displayOrientation=0;
	/**
	 * Both callbacks are built during field initialization, so they already hold this preview
	 * before the constructor body runs.
	 */
	SurfaceHolder.Callback surfaceCallback=new CameraSurfaceCallback(this);
	private Camera.PictureCallback pictureCallback=new CameraPictureCallback(this);

	SurfaceHolder holder;
	
	// Constructor that obtains context and camera
	public CameraPreview(Context context, String label)
	{
		super(context);
		this.context = context;
		this.label = label;
		 holder = getHolder(); 
		 // Registering here ties the camera's lifetime to the surface: it is opened in
		 // surfaceCreated and released in surfaceDestroyed.
		 holder.addCallback(surfaceCallback); 
	     // Older Android versions required push buffers for a camera preview; newer ones ignore
	     // the type.
	     holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	private double aspectRatio(Point size) {
		// Width over height, so 1920x1080 gives 1.778.
		return (double)size.x / size.y;
	}

	/**
	 * Keeps only sizes within 0.05 of the window's ratio, and among them picks the one whose
	 * height is closest to the window's shorter side; on a tie the first one found is kept. For a
	 * 1920x1080 window (ratio 1.778, target 1080), 640x480 (1.333) is skipped, 1280x720 is 360 off
	 * and 1920x1080 is 0 off, so 1920x1080 wins. Returns null only for a null list.
	 */
	private Camera.Size chooseOptimalSize(List<Camera.Size> previewSizes) {
		if (previewSizes ==null) return null;
		
		Camera.Size optimalSize = null;
		Point winSize = new Point();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getSize(winSize);
		double winAspectRatio = aspectRatio(winSize);
		
		int targetHeight = Math.min(winSize.y, winSize.x);//横竖屏无所谓
		if( targetHeight <= 0 ) {
		    targetHeight = winSize.y;
		}
		
		double minDiffHeight = Double.MAX_VALUE;
		
		for (Camera.Size size : previewSizes) {
		    double ratio = (double) size.width / size.height;
		    if (Math.abs(ratio - winAspectRatio) > 0.05) {
		        continue;
		    }
		    if (Math.abs(size.height - targetHeight) < minDiffHeight) {
		        optimalSize = size;
		        minDiffHeight = Math.abs(size.height - targetHeight);
		    }
		}
		
		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
		    // If no size is within the tolerance, this falls back to the size whose ratio is
		    // nearest the window's, whatever its height.
		    double minDiffRatio = Double.MAX_VALUE;
		    for (Camera.Size size : previewSizes) {
		        double ratio = (double) size.width / size.height;
		        if (Math.abs(ratio - winAspectRatio) < minDiffRatio) {
		            optimalSize = size;
		            minDiffRatio = Math.abs(ratio - winAspectRatio);
		        }
		    }
		}
		return optimalSize;
	}

	/**
	 * Opens camera 0. If that fails, the error is logged and nothing else happens, which leaves
	 * camera null.
	 */
	final void openCamera(){
		try{
			camera=Camera.open(0);
		}catch(RuntimeException e){
			e.printStackTrace();
			return;
		}
	   try {
		camera.setPreviewDisplay(holder);
	   } catch (IOException e) {
		// A failed preview binding is only logged; configuration and startPreview still follow.
		e.printStackTrace();
	   } 
	   
	   Camera.Parameters cameraParam= camera.getParameters();
	   List<Camera.Size> pictureSizes = cameraParam.getSupportedPictureSizes();
	   Camera.Size currentSize = null;
	   int currentIndex =-1;
	   // pick the largest supported picture size
	   for(int i=0;i<pictureSizes.size();i++){
		   // Compares sizes by pixel area; when two areas are equal, the first size listed is
		   // kept.
		   Camera.Size size = pictureSizes.get(i);
		   if(currentSize==null||size.width*size.height>currentSize.width*currentSize.height){
			   currentSize = size;
			   currentIndex=i;
		   }
	   }
	   
	   if(currentIndex!=-1){
        	currentSize = pictureSizes.get(currentIndex);
        	cameraParam.setPictureSize(currentSize.width,currentSize.height);
       }
	   setCameraOrientation();
       // The picture size is written first; configurePreviewSize then reads the parameters again,
       // so its own write keeps that picture size.
       camera.setParameters(cameraParam);
       configurePreviewSize();
	   camera.startPreview();
	}
	
	private void configurePreviewSize() {
		// Read fresh from the camera, so these parameters already hold the picture size set by
		// openCamera.
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
		if(sizeList.size()>0){
			Camera.Size size = chooseOptimalSize(sizeList);
			params.setPreviewSize(size.width, size.height);
		}
		camera.setParameters(params);
	}

	private void setCameraOrientation() {
	    Camera.CameraInfo camInfo = new Camera.CameraInfo();
	    Camera.getCameraInfo(cameraId, camInfo);
	
	    // Compute relative rotation required
	    int degrees;
	    // Turns the display rotation constant into degrees; unknown values count as 0.
	    int rotation=((Activity)context).getWindowManager().getDefaultDisplay().getRotation();
	    switch (rotation) {
	        case Surface.ROTATION_0:
	        	degrees = 0;
	        	break;
	        case Surface.ROTATION_90: 
				degrees = 90;
				break;
	        case Surface.ROTATION_180:
	        	degrees = 180; 
	        	break;
	        case Surface.ROTATION_270: 
	        	degrees = 270; 
	        	break;
	        default:
	        	degrees = 0;
	        	break;
	    }
	
	    // Compute absolute rotation required, taking into account natural
	    // orientation of the device
	    if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
	        displayOrientation = (360 - (camInfo.orientation+degrees)%360)%360;
	    else
	    	displayOrientation = (camInfo.orientation-degrees+360)%360;
	
	    // Example: a back camera mounted at 90 on a display rotated 90 gets (90-90+360)%360 = 0. A
	    // front camera at 270 with rotation 0 gets (360-270)%360 = 90; the front case turns the
	    // other way because its preview is mirrored.
	    camera.setDisplayOrientation(displayOrientation);
	}

	private boolean hasCameraFeature(){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * 寻找后置摄像头   
	 */
	private int findBackCamera() {
	    // Returns the index of the last camera that is not front-facing, because the loop does not
	    // stop at the first match. Returns -1 when every camera faces front or there are no
	    // cameras.
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    int cameraCount = Camera.getNumberOfCameras(); // get cameras number
	
	    System.out.println("共有"+cameraCount+"个摄像头");
	    int i=0;
	    int cameraId = -1;
	    for ( ; i < cameraCount; i++ ) {
	        Camera.getCameraInfo( i, cameraInfo ); // get camerainfo  
	        if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
	            // 发现了前置摄像头，只记录一下
	        	Log.d(tag, "发现了前置摄像头");
	            continue;
	        }
	        Log.d(tag, "发现了后置摄像头");
	        // 发现了后置摄像头
	        cameraId = i;
	    }
	    
	    return cameraId;
	}
	
	public void startPreview(){
		// Needed after takePicture, because the camera stops its preview once a picture is taken.
		camera.startPreview();
	}
	
	public void takePicture(){
		 // Only the JPEG callback is passed; no shutter or raw callback is requested.
		 camera.takePicture(null, null, pictureCallback);
	}
	

    /**
     * Returns null when the device has no camera or opening fails. Otherwise it opens the back
     * camera and saves its index in cameraId for setCameraOrientation; this camera is not stored
     * in the camera field.
     */
    public Camera getCameraInstance() {
        Camera c = null;
        if (!hasCameraFeature()) {// 排除没有摄像头的设备
            System.out.println("没有找到摄像头");
        } else {
            int aimCameraId = findBackCamera();//拿到后置摄像头ID
            cameraId=aimCameraId;
            try {
                c = Camera.open(aimCameraId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return c; // returns null if camera is unavailable
    }

}
