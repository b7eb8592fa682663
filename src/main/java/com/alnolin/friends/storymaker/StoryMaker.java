package com.alnolin.friends.storymaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.diwublog.AnalyticX.AnalyticXBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class StoryMaker extends Cocos2dxActivity {

	/*
	 * Static initializer
	 */
	static {
		// Loaded in the static initializer so the native methods below resolve before any instance
		// exists.
		System.loadLibrary("cocos2dcpp");
	}

	/*
	 * Static reference to the activity for convenience
	 */
	private static Object activity;

	/*
	 * The current Cocos2dxGLSurfaceView
	 */
	private Cocos2dxGLSurfaceView glSurfaceView;

	/*
	 * Underlaying helper utils
	 */
	private AudioUtil audioUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Android may have recreated the activity while the camera app was in front
		if (savedInstanceState != null) {
			photoId = savedInstanceState.getString("photoId");
			photoUri = savedInstanceState.getParcelable("photoUri");
		}

        //AnalyticX
        AnalyticXBridge.sessionContext = this.getApplicationContext();

		// Create the static activity reference
		activity = this;

		// Init the audio util class
		audioUtil = new AudioUtil(getContext());

		// Init the file IO util class
		Util.init(getContext());

	}

	/*
	 * Static convenience method to get the activity object statically
	 */
	public static Object getObject() {
		// Null until onCreate has run; afterwards it holds the most recently created activity.
		return activity;
	}

	/*
	 * Method to create the GLSurfaceView, we'll use this to do some tweaks first
	 */
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {

		// Create the SurfaceView
		glSurfaceView = new Cocos2dxGLSurfaceView(this);

		// Add a layout listener to get the virtual keyboard dimensions
		glSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				glSurfaceView.getWindowVisibleDisplayFrame(r);

				int screenHeight = glSurfaceView.getRootView().getHeight();
				// This is the root height minus the visible frame height. For example, root 1920
				// and visible frame 0..1200 give 720. It is passed to the native side as a decimal
				// string.
				int heightDifference = screenHeight - (r.bottom - r.top);

				keyboardDidChangeVisibility("" + heightDifference);

			}
		});

		// Hide system UI
		hideSystemUI();

		// Return the view
		return glSurfaceView;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hide system UI
		if (hasFocus) {
			// Losing focus, for example to a dialog, can bring the system bars back, so the flags
			// are reapplied on every focus gain.
			hideSystemUI();
		}
	}

	/*
	 * Method to hide system UI, according to Android SDK version
	 */
	private void hideSystemUI() {
		// Immersive sticky flags exist from API 19; older versions only get low profile.
		if (Build.VERSION.SDK_INT >= 19) {
			// Immersive sticky mode
			glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			// Low profile mode
			glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/*
	 * Return version string
	 */
	public String getAppVersion() {

		String version = "1.0";

		try {
			// The result looks like "2.1 (15)". If the package lookup fails, the "1.0" default is
			// returned.
			String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			int versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
			version = versionName + " (" + versionCode + ")";

		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;
	}

	/*
	 * Forwarding of the call to audioUtil
	 */
	public void startAudioRecording(String aAudioId) {
		audioUtil.startRecording(aAudioId);
	}

	/*
	 * Forwarding of the call to audioUtil
	 */
	public void stopAudioRecording() {
		audioUtil.stopRecording();
	}

	/*
	 * Forwarding of the call to audioUtil
	 */
	public void startAudioPlayback(String aAudioId) {
		audioUtil.startPlayback(aAudioId);
	}

	/*
	 * Forwarding of the call to audioUtil
	 */
	public void pauseAudioPlayback() {
		audioUtil.pausePlayback();
	}

	/*
	 * Forwarding of the call to audioUtil
	 */
	public void resumeAudioPlayback() {
		audioUtil.resumePlayback();
	}

	/*
	 * Forwarding of the call to audioUtil
	 */
	public void stopAudioPlayback() {
		audioUtil.stopPlayback();
	}

	/*
	 * Forwarding of the call to audioUtil
	 */
	public boolean isAudioPlaying() {
		return audioUtil.isAudioPlaying();
	}

	/*
	 * Forwarding of the call to audioUtil
	 */
	public boolean isAudioPaused() {
		return audioUtil.isAudioPaused();
	}

	/*
	 * Check if this device is having a camera functionality.
	 */
	public boolean hasCamera() {
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/*
	 * Helper method to start the system camera
	 */
	public void startCamera(String aPhotoId) {

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

			// Create the File where the photo should go
			File photoFile = null;
			try {
				// createTempFile adds random characters to the name, so aPhotoId is saved
				// separately to name the final copy. Its prefix needs 3 characters, ids may be shorter.
				photoFile = File.createTempFile("photo" + aPhotoId, ".jpg", getExternalCacheDir());
			} catch (IOException ex) {
				// Error occurred while creating the File
			}

			// Continue only if the File was successfully created
			if (photoFile != null) {

				// Save the photo details for later
				photoId = aPhotoId;

				// These fields are read back in onActivityResult. A second startCamera before the
				// result arrives overwrites them.
				photoUri = Uri.fromFile(photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}

		}
	}

	/*
	 * Temporary variables for later storage
	 */
	private String photoId;
	private Uri photoUri;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoId", photoId);
		outState.putParcelable("photoUri", photoUri);
	}

	/*
	 * Constant for catching result callbacks
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	/*
	 * Receiving of callback, check if the camera was successful and handle it therein
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled captures return without notifying the native side.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

			// Check if the activity result was successful
			if (resultCode == RESULT_OK) {
				Log.d("StoryMaker", "Camera was successful!");

				try {
					// Get the prescale size of the photo
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode reads the dimensions without allocating pixels.
					options.inJustDecodeBounds = true;
					FileInputStream fis = new FileInputStream(new File(photoUri.getPath()));
					BitmapFactory.decodeStream(fis, null, options);
					fis.close();
					int iWidth = options.outWidth;
					int iHeight = options.outHeight;

					Log.d("Camera photo size: ", Integer.toString(iWidth) + "*" + Integer.toString(iHeight));

					// Only the width is checked against 2048; the height is not limited here.
					if (iWidth > 2048) {
						//If camera photo too big for an opengl texture, we need to downsize it before saving
						
						float fAspectRatio;

						fAspectRatio = (float) (iHeight * 1.0 / iWidth);

						FileInputStream fis2 = new FileInputStream(new File(photoUri.getPath()));

						BitmapFactory.Options options2 = new BitmapFactory.Options();
						// This is integer division, and the decoder rounds the sample size down to
						// a power of two. For example, 4096 gives 2, while 3000 gives 1, which
						// means no subsampling.
						options2.inSampleSize = iWidth / 2048;
						
						Bitmap largeBitmap = BitmapFactory.decodeStream(fis2, null, options2);
						fis2.close();
						
						// The aspect ratio is kept at width 2048. For example, 4000x3000 gives a
						// ratio of 0.75, which becomes 2048x1536.
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(largeBitmap, 2048, (int) (2048 * fAspectRatio), false);
						
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
						
						File f = new File(getFilesDir().getAbsolutePath() + "/camera/" + photoId + ".jpg");
						f.createNewFile();
						
						FileOutputStream fo = new FileOutputStream(f);
						fo.write(bytes.toByteArray());
						fo.close();
						
						largeBitmap.recycle();
						scaledBitmap.recycle();
						
					} else {
						Util.copy(new File(photoUri.getPath()), new File(getFilesDir().getAbsolutePath() + "/camera/" + photoId + ".jpg"));
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				// Now let cocos2dx go on, on the GL thread
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						cameraPlaceDidSave();
					}
				});
			}

		}
	}

	/*
	 * This method will show an alert box with a yes and a no button
	 */
	public void showAlertMessage(final String aTitle, final String aSubtitle) {

		// Final reference to the current activity for use in the inner classes
		final StoryMaker maker = this;

		// Dialogs must be built and shown on the UI thread, and this method may be called from
		// another thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog alertDialog = new AlertDialog.Builder(maker).create();

				alertDialog.setTitle(aTitle);
				alertDialog.setMessage(aSubtitle);

				// On "Yes"
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {

					// The click arrives on the UI thread, while native code expects the GL thread,
					// hence queueEvent.
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// Notify the native side on the GL thread
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

							@Override
							public void run() {
								alertDialogDidCompleteWithYes();
							}

						});
					}
				});

				// On "No"
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {

					// "No" only dismisses the dialog; no native callback exists for it.
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});

				alertDialog.setIcon(R.drawable.icon);

				alertDialog.show();

			}

		});

	}

	/*
	 * Native method invitations
	 */
	public static native void cameraPlaceDidSave();

	public static native void alertDialogDidCompleteWithYes();

	public static native void keyboardDidChangeVisibility(String heightDifference);
}
