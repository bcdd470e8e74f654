package com.renrilin.tongsis;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live camera preview: shows the front camera when isFront is true, else the back one.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "Preview";
	SurfaceHolder mHolder;
	public Camera mCamera;

	public Preview(Context context, boolean isFront) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mCamera = openCamera(isFront);
	}

	/**
	 * Closes the camera in use, then opens and previews the one on the given side.
	 */
	public void restartPreview(boolean isFront) throws IOException {
		// Stop the preview and release the old camera before opening the next one. A camera held
		// by this process cannot be opened again until it is released.
		mCamera.stopPreview();
		mCamera.release();
		mCamera = openCamera(isFront);
		// If this throws, the old camera is already released, and mCamera holds the new camera,
		// open but not previewing.
		mCamera.setPreviewDisplay(mHolder);
		mCamera.startPreview();
	}

	// Opens the first camera facing the given side; without one, the default camera.
	private static Camera openCamera(boolean isFront) {
		int facing = isFront ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
		CameraInfo info = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return Camera.open(i);
			}
		}
		// No camera faces the requested side, so this opens the default camera. Android returns
		// null here on a device with no back camera.
		return Camera.open();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops; mCamera stays open and is not released here.
		mCamera.stopPreview();
	}
}
