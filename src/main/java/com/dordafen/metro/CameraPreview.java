package com.dordafen.metro;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Live camera picture behind the radar's station cards. The back camera is opened when the
 * surface is created and released when it is destroyed, so camera stays null until then and when
 * the device has no back camera or it cannot be opened.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public Camera camera;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() gives null when there is no back camera; a camera that cannot be
			// opened throws instead and is handled below.
			camera = Camera.open();
			if (camera != null) {
				// The radar is used in portrait, where the back camera's picture needs a quarter turn.
				camera.setDisplayOrientation(90);
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Leaves camera null after a failed setup, so surfaceChanged skips it.
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// No camera was opened, or the surface is gone, so there is no preview to restart.
		if (camera == null || holder.getSurface() == null) {
			return;
		}
		// The preview is restarted on the changed surface.
		try {
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Does nothing when no camera is held, so it may run from both the catch and surfaceDestroyed.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
