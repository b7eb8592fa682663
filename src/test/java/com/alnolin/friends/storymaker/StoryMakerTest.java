/*
 * Runs StoryMaker under Robolectric, with shadows that replace its native callbacks by entries in
 * the static calls list and keyboardHeight field. start() resets both before building a fresh
 * activity through its whole lifecycle, so each test begins clean. Each test calls a StoryMaker
 * method, then checks the Android state it leaves behind through Robolectric shadows and through
 * private fields read by reflection (audioUtil, recorder, player). The cocos2d-x stubs stand in
 * for the engine. Events queued for the GL thread either run at once or are captured, as the
 * camera test does.
 */
package com.alnolin.friends.storymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.diwublog.AnalyticX.AnalyticXBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Listing both shadows here swaps the static callbacks on StoryMaker and AudioUtil for the
 * recording versions below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StoryMakerTest.NativeStoryMaker.class, StoryMakerTest.NativeAudioUtil.class})
public class StoryMakerTest {

	/* The native callbacks that reached the native side, in order */
	static final List<String> calls = new ArrayList<>();

	/* What keyboardDidChangeVisibility received last; layouts come at any time */
	static String keyboardHeight;

	// Extending ShadowActivity keeps shadowOf(maker) working for the started-activity checks in
	// the camera tests.
	@Implements(StoryMaker.class)
	public static class NativeStoryMaker extends ShadowActivity {
		@Implementation
		public static void cameraPlaceDidSave() {
			calls.add("cameraPlaceDidSave");
		}

		@Implementation
		public static void alertDialogDidCompleteWithYes() {
			calls.add("alertDialogDidCompleteWithYes");
		}

		@Implementation
		public static void keyboardDidChangeVisibility(String heightDifference) {
			keyboardHeight = heightDifference;
		}
	}

	@Implements(AudioUtil.class)
	public static class NativeAudioUtil extends ShadowActivity {
		@Implementation
		public static void audioPlaybackDidComplete() {
			calls.add("audioPlaybackDidComplete");
		}
	}

	// The flags the launch test expects on the GL view, both after setup and after focus comes
	// back.
	private static final int IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private ActivityController<StoryMaker> controller;
	private StoryMaker maker;

	@Before
	public void start() {
		// Reset before setup, since setup itself already reports a keyboard height of "0".
		calls.clear();
		keyboardHeight = null;
		// setup() takes the activity through create, start, resume and visible, so the view is
		// attached and laid out.
		controller = Robolectric.buildActivity(StoryMaker.class).setup();
		maker = controller.get();
	}

	@Test
	public void launch() {
		assertSame(maker, StoryMaker.getObject());
		View view = ((ViewGroup) maker.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), view);
		assertEquals(IMMERSIVE_STICKY, view.getSystemUiVisibility());
		assertSame(maker.getApplicationContext(), AnalyticXBridge.sessionContext);
		assertTrue(new File(maker.getFilesDir(), "audio").isDirectory());
		assertTrue(new File(maker.getFilesDir(), "camera").isDirectory());
		assertEquals("1.0 (1)", maker.getAppVersion());

		// Clearing the flags and then losing and regaining focus shows they are set again when
		// focus returns.
		view.setSystemUiVisibility(0);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(IMMERSIVE_STICKY, view.getSystemUiVisibility());
	}

	@Test
	public void keyboardHeightReachesNativeSideAfterLayout() {
		View view = Cocos2dxGLSurfaceView.getInstance();
		assertEquals("0", keyboardHeight);
		// A keyboard 200 high: the visible frame, here the display, is 200 lower than the root
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(view.getRootView().getHeight() - 200);
		// Nothing remeasures on its own here, so the global layout is dispatched by hand to run
		// the listener.
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("200", keyboardHeight);
	}

	@Test
	public void recordsIntoAudioFolderAndStopsOnce() {
		maker.startAudioRecording("a");
		// The field names must match StoryMaker and AudioUtil exactly, or getField throws.
		AudioUtil audioUtil = ReflectionHelpers.getField(maker, "audioUtil");
		MediaRecorder recorder = ReflectionHelpers.getField(audioUtil, "recorder");
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(new File(maker.getFilesDir(), "audio/a.m4a").getPath(), shadow.getOutputPath());

		maker.stopAudioRecording();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		// A second stop after the recorder was released must not throw.
		maker.stopAudioRecording();
	}

	@Test
	public void playsPausesResumesAndReportsCompletion() {
		String path = new File(maker.getFilesDir(), "audio/a.m4a").getPath();
		// Gives the shadow player a 1000 ms clip with no preparation delay at the path that
		// startAudioPlayback("a") opens.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		maker.startAudioPlayback("a");
		// Idling the looper lets preparation and the start of playback run.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(maker.isAudioPlaying());

		maker.pauseAudioPlayback();
		assertTrue(maker.isAudioPaused());
		assertFalse(maker.isAudioPlaying());
		maker.resumeAudioPlayback();
		assertTrue(maker.isAudioPlaying());

		// Idling past the 1000 ms duration fires completion, which must drop the player and report
		// to the native side once.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertFalse(maker.isAudioPlaying());
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(maker, "audioUtil"), "player"));
		assertEquals(Arrays.asList("audioPlaybackDidComplete"), calls);
	}

	@Test
	public void cameraSavesSmallPhotosAsTheyAreAndScalesWideOnes() throws IOException {
		ShadowPackageManager packageManager = shadowOf(maker.getPackageManager());
		packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		assertFalse(maker.hasCamera());
		packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(maker.hasCamera());

		maker.startCamera("p");
		// No app resolves ACTION_IMAGE_CAPTURE yet, so startCamera must start nothing.
		assertNull(shadowOf(maker).getNextStartedActivityForResult());

		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new ActivityInfo();
		cameraApp.activityInfo.packageName = "com.example.camera";
		cameraApp.activityInfo.name = "Camera";
		packageManager.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
		calls.clear();
		File saved = new File(maker.getFilesDir(), "camera/p.jpg");

		// The native side hears of the photo on the GL thread
		List<Runnable> glThread = new ArrayList<>();
		// Constructing this view makes it the one getInstance returns, so queued events collect in
		// glThread instead of running at once.
		new Cocos2dxGLSurfaceView(maker) {
			@Override
			public void queueEvent(Runnable event) {
				glThread.add(event);
			}
		};
		File photo = takePhoto(1000, 600, Activity.RESULT_OK, false);
		// A 1000×600 photo is small enough to be copied byte for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));
		assertTrue(calls.isEmpty());
		// Runs the queued event, which adds the first cameraPlaceDidSave.
		glThread.get(0).run();

		// Android may recreate the app while the camera app is in front
		takePhoto(4000, 3000, Activity.RESULT_OK, true);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getPath(), options);
		// 4000×3000 is scaled so the width becomes 2048: the factor is 2048/4000 = 0.512, and 3000
		// × 0.512 = 1536.
		assertEquals(2048, options.outWidth);
		assertEquals(1536, options.outHeight);
		// One call came from the queued event and one came straight from the recreated activity.
		assertEquals(Arrays.asList("cameraPlaceDidSave", "cameraPlaceDidSave"), calls);

		saved.delete();
		// A cancelled result must neither write the file nor call the native side, so the count
		// stays at 2.
		takePhoto(1000, 600, Activity.RESULT_CANCELED, false);
		assertFalse(saved.exists());
		assertEquals(2, calls.size());
	}

	/* The camera app writes a JPEG of that size where it was asked to, then answers */
	private File takePhoto(int width, int height, int resultCode, boolean recreate) throws IOException {
		maker.startCamera("p");
		ShadowActivity.IntentForResult request = shadowOf(maker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		// The camera app is pointed at a .jpg in the external cache dir, not straight at the
		// camera folder.
		assertEquals(maker.getExternalCacheDir(), photo.getParentFile());
		assertTrue(photo.getName().endsWith(".jpg"));
		FileOutputStream out = new FileOutputStream(photo);
		// Writes a real JPEG so that the saved copy's size can be decoded afterwards.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		if (recreate) {
			// The result goes to the new activity, so the pending photo name must survive
			// recreation for the file to land at camera/p.jpg.
			maker = controller.recreate().get();
		}
		// The intent data is null, so the result handler must rely on the output file the activity
		// asked for.
		shadowOf(maker).callOnActivityResult(request.requestCode, resultCode, null);
		return photo;
	}

	@Test
	public void alertSendsYesOnlyToNativeSide() {
		maker.showAlertMessage("Title", "Text");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Text", shadowOf(dialog).getMessage());
		assertEquals(R.drawable.icon, shadowOf(dialog).getIconId());
		// The negative button only dismisses the dialog and sends nothing to the native side.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the click and dismiss work that the dialog posts to the main looper.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(calls.isEmpty());

		maker.showAlertMessage("Title", "Text");
		// Only the positive button reports to the native side.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("alertDialogDidCompleteWithYes"), calls);
	}
}
