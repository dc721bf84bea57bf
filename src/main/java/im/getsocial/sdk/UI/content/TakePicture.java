/*
 * Shows a full-screen camera preview with cancel and take-photo buttons, plus a change-camera
 * button when the device has more than one camera, and hands the captured picture to an
 * ImageChooser.OnImageListener. Camera work runs on a CameraThread started when the preview
 * surface is created. Button taps and surface callbacks reach it only by setting flags and calling
 * notify under its monitor. The thread opens and configures a camera, starts the preview, waits,
 * and loops while a camera change or surface change is requested. After that it either takes a
 * picture and releases the camera, or releases the camera at once.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Log;

import java.util.List;

public class TakePicture extends FrameLayout implements View.OnClickListener {
	private static final String LOG_TAG = "TakePicture";
	
	/**
	 * Ids given to the buttons so onClick can tell them apart; any other id, including CANCEL,
	 * just wakes the thread with no flag set.
	 */
	private static final int CANCEL = 1;
	private static final int TAKE_PICTURE = 2;
	private static final int CHANGE_CAMERA = 3;
	
	/**
	 * Requested picture edge length, used both to choose a camera picture size and to bound the
	 * decoded bitmap.
	 */
	private int targetSize;
	private CameraPreview cameraElement;
	private ImageChooser.OnImageListener onImageListener;
	
	public TakePicture(Context context, int targetSize, ImageChooser.OnImageListener onImageListener) {
		super(context);
		this.targetSize = targetSize;
		this.onImageListener = onImageListener;
		
		Utilities.Scaler scaler = new Utilities.Scaler(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		cameraElement = new CameraPreview(context);
		cameraElement.setLayoutParams(layoutParams);
		cameraElement.setZOrderMediaOverlay(true);
		addView(cameraElement);
		
		layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, scaler.scale(64));
		layoutParams.gravity = Gravity.BOTTOM;
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(layoutParams);
		addView(layout);
		
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT);
		buttonLayoutParams.weight = 1;
		Button button = new Button(context);
		button.setId(CANCEL);
		button.setContentDescription("Cancel");
		button.setLayoutParams(buttonLayoutParams);
		button.setText(Localisation.getStrings().CancelButton);
		button.setOnClickListener(this);
		layout.addView(button);
		
		buttonLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		buttonLayoutParams.weight = 1;
		button = new Button(context);
		button.setId(TAKE_PICTURE);
		button.setContentDescription("Take Photo");
		button.setLayoutParams(buttonLayoutParams);
		button.setText(Localisation.getStrings().TakePhotoOption);
		button.setOnClickListener(this);
		layout.addView(button);
		
		// The change-camera button is added only when more than one camera exists, because
		// switching cycles cameraId through all cameras.
		if (Camera.getNumberOfCameras() > 1) {
			buttonLayoutParams = new LinearLayout.LayoutParams(scaler.scale(64), scaler.scale(64));
			Bitmap image = GetSocial.getInstance().getConfiguration()
					.getBitmap("takePictureChangeCamera");
			ImageButton imageButton = new ImageButton(context);
			imageButton.setId(CHANGE_CAMERA);
			imageButton.setLayoutParams(buttonLayoutParams);
			imageButton.setImageBitmap(image);
			imageButton.setOnClickListener(this);
			imageButton.setContentDescription("Change Camera");
			imageButton.setPadding(scaler.scale(8), scaler.scale(8), scaler.scale(8), scaler.scale(8));
			imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			layout.addView(imageButton);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Runs on the UI thread. run() holds this monitor except while inside wait(), so a tap
		// blocks until the thread is waiting and then sets its flag.
		synchronized (cameraThread) {
			if (view.getId() == TAKE_PICTURE) {
				cameraThread.takePicture = true;
				cameraThread.notify();
			} else if (view.getId() == CHANGE_CAMERA) {
				cameraThread.changeCamera = true;
				cameraThread.notify();
			} else {
				// Cancel: waking with neither flag set ends the loop, and because takePicture is
				// false, run() stops the preview and releases the camera.
				cameraThread.notify();
			}
		}
	}
	
	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		public CameraPreview(Context context) {
			super(context);
			
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new thread is started each time the surface is created.
			cameraThread = new CameraThread();
			cameraThread.start();
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			if (holder.getSurface() == null) {
				// preview surface does not exist
				return;
			}
			
			synchronized (cameraThread) {
				// Makes the thread reapply the display orientation and the preview holder before
				// it restarts the preview.
				cameraThread.surfaceChanged = true;
				cameraThread.notify();
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			synchronized (cameraThread) {
				// Has the same effect as cancel: with no flag set the loop ends, and the camera is
				// released unless a picture was already requested.
				cameraThread.notify();
			}
		}
	}
	
	/**
	 * Owns the Camera and all the request flags. Because run() is synchronized, other threads can
	 * change the flags only while it is inside wait().
	 */
	private class CameraThread extends Thread {
		private Camera camera;
		
		private Camera.CameraInfo cameraInfo;
		
		private Camera.Parameters cameraParameters;
		
		private int cameraId;
		
		private boolean surfaceChanged;
		
		private boolean changeCamera;
		
		private boolean takePicture;
		
		@Override
		public synchronized void run() {
			Log.i(LOG_TAG, "CameraThread run");
			
			try {		
				do {
					Log.i(LOG_TAG, "CameraThread loop");
									
					// The first pass opens a camera because camera is null; later passes come here
					// only when changeCamera is set.
					if (camera == null || changeCamera) {
						Log.i(LOG_TAG, "CameraThread changeCamera");
						changeCamera = false;
						
						// Release the camera
						if (camera != null) {
							Log.i(LOG_TAG, "CameraThread release");
							
							camera.stopPreview();
							
							camera.release();
							
							// Switching moves to the next camera id and wraps to 0 after the last,
							// so with two cameras it alternates 0, 1, 0.
							cameraId++;
							
							if (cameraId == Camera.getNumberOfCameras()) {
								cameraId = 0;
							}
						}
					
						// Open the new camera
						Log.i(LOG_TAG, "CameraThread open");
			
						camera = Camera.open(cameraId);
					
						cameraInfo = new Camera.CameraInfo();
						cameraParameters = camera.getParameters();
						
						// Set the camera picture size
						List<Camera.Size> sizeList = cameraParameters.getSupportedPictureSizes();
						
						// Picks the size with the smallest width plus height among those with both
						// sides above targetSize. While the current best still has a side below
						// the target, any size whose sum is not smaller replaces it. Example with
						// target 2048 and sizes 640x480, 4000x3000, 3264x2448: 4000x3000 replaces
						// 640x480, then 3264x2448 replaces it because both its sides exceed 2048
						// and its sum is smaller.
						Camera.Size bestSize = sizeList.get(0);
			
						for (Camera.Size size: sizeList) {
							boolean sizeIsBiggerThanTarget = size.width > targetSize && size.height > targetSize;
							// bestSize is used to store the biggest size if none greater than min size is found
							boolean sizeIsSmallerThanBestSize = size.width + size.height < bestSize.width + bestSize.height;
							if ((sizeIsBiggerThanTarget && sizeIsSmallerThanBestSize)
								|| (!sizeIsSmallerThanBestSize && (bestSize.width < targetSize || bestSize.height < targetSize))) {
								bestSize = size;
							}
						}
						Log.i(LOG_TAG, "Best picture size, width: " + bestSize.width + ", height: "
								+ bestSize.height);
						cameraParameters.setPictureSize(bestSize.width, bestSize.height);
						
						camera.setParameters(cameraParameters);
						
						// Forces the orientation and preview block below to run for a freshly
						// opened camera.
						surfaceChanged = true;
					}
					
					if (surfaceChanged) {
						Log.i(LOG_TAG, "CameraThread surfaceChanged");
				
						surfaceChanged = false;
						
						// stop preview before making changes
						camera.stopPreview();
						
						Camera.getCameraInfo(cameraId, cameraInfo);
						
						WindowManager wm = (WindowManager) getContext().getSystemService(
								Context.WINDOW_SERVICE);
					    // The display rotation constant, 0 to 3, times 90 gives 0, 90, 180 or 270
					    // degrees.
					    degrees = wm.getDefaultDisplay().getRotation() * 90;

					    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					        Log.i(LOG_TAG, "CameraThread detected front facing camera");
					        // Front camera: the sensor orientation and display rotation are added,
					        // then the result is inverted. For example, orientation 270 at
					        // rotation 0 gives 270, then 90.
					        degrees = (cameraInfo.orientation + degrees) % 360;
				            degrees = (360 - degrees) % 360;
					    } else {
					    	Log.i(LOG_TAG, "CameraThread detected rear facing camera");
					        // Rear camera: the display rotation is subtracted from the orientation
					        // and the result is kept non-negative. For example, orientation 90 at
					        // rotation 90 gives 0.
					        degrees = (cameraInfo.orientation - degrees + 360) % 360;
					    }

						camera.setDisplayOrientation(degrees);
						
						camera.setPreviewDisplay(cameraElement.getHolder());

						// Start preview with new settings
						camera.startPreview();
					}
					
					Log.i(LOG_TAG, "CameraThread wait");
					
					// Releases the monitor until onClick or a surface callback calls notify; the
					// loop repeats only if one of them set changeCamera or surfaceChanged.
					wait();
				} while (changeCamera || surfaceChanged);
				
				// run() returns right after requesting autofocus. takePicture is called whatever
				// the focus result, and the picture callback later releases the camera and
				// delivers the bitmap.
				if (takePicture) {
					camera.autoFocus(new Camera.AutoFocusCallback() {
	
						@Override
						public void onAutoFocus(boolean success, final Camera camera) {
							camera.takePicture(null, null, new Camera.PictureCallback() {
								
								@Override
								public void onPictureTaken(byte[] data, Camera cameraEx) {
									// Released before decoding, so the camera is freed even if
									// processing the picture fails.
									camera.release();
									
									try {
		                                // Decoded within targetSize on both sides, then rotated by
		                                // the same degrees that were used for the preview.
		                                Bitmap bitmap = Utilities.getBitmapFromBlob(data, targetSize, targetSize, false);
		                                
		                                // Create matrix for rotating and / or mirroring the image
		                                Matrix matrix = new Matrix();
		                                matrix.postRotate(degrees);
		                                
		                                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		                                Display display = wm.getDefaultDisplay();
		                                
		                                // Front-camera pictures on API levels above HONEYCOMB_MR2
		                                // are also mirrored: the matrix negates x. In rotations 0
		                                // or 180, an extra 180-degree turn is applied before the
		                                // other steps.
		                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				                            Matrix mirrorY = new Matrix();
					
										    float[] mirrorY_values = { -1, 0, 0,
										                              0, 1, 0,
										                              0, 0, 1};
					
										    mirrorY.setValues(mirrorY_values);
									        
									        matrix.postConcat(mirrorY);
									        
									        if (display.getRotation() == Surface.ROTATION_0
				                            		|| display.getRotation() == Surface.ROTATION_180) {
		                                		matrix.preRotate(180);
		                                	}
		                                }
										
								        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								        		bitmap.getWidth(), bitmap.getHeight(), matrix, false);
								        
								        onImageListener.onImageBitmap(bitmap);
									} catch (OutOfMemoryError e) {
										Log.e(LOG_TAG, "Ran out of memory while processing" +
												" the data coming from the camera");
										onImageListener.onImageBitmap(null);
									} catch (NullPointerException e) {
										Log.e(LOG_TAG, "Null pointer exception while processing" +
												" the data coming from the camera");
										onImageListener.onImageBitmap(null);
									}
								}
							});
						}
					});
				} else {
					camera.stopPreview();
					camera.release();
				}
			} catch (Exception e) {
				// Any failure in opening or configuring the camera is logged, the camera opened so
				// far is released, and the thread then exits.
				Log.e(LOG_TAG, e, "Exception in camera code");
				// Releases the camera this thread last opened, if there is one.
				if (camera != null) {
					camera.release();
				}
				GetSocial.getController().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			
			Log.i(LOG_TAG, "CameraThread exit");
		}
	}
	
	/**
	 * Set in surfaceCreated. onClick and the surface callbacks synchronize on it, so it must exist
	 * before they run.
	 */
	private CameraThread cameraThread;
	
	/**
	 * Computed on the camera thread and read again in the picture callback to rotate the captured
	 * bitmap; volatile so that the callback sees the value the camera thread wrote.
	 */
	private volatile int degrees;
}
