package com.alnolin.friends.storymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.diwublog.AnalyticX.AnalyticXBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StoryMakerTest.NativeStoryMaker.class, StoryMakerTest.NativeAudioUtil.class})
public class StoryMakerTest {

	/* The native callbacks that reached the native side, in order */
	static final List<String> calls = new ArrayList<>();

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
			calls.add("keyboardDidChangeVisibility " + heightDifference);
		}
	}

	@Implements(AudioUtil.class)
	public static class NativeAudioUtil extends ShadowActivity {
		@Implementation
		public static void audioPlaybackDidComplete() {
			calls.add("audioPlaybackDidComplete");
		}
	}

	private static final int IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private ActivityController<StoryMaker> controller;
	private StoryMaker maker;

	@Before
	public void start() {
		calls.clear();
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

		view.setSystemUiVisibility(0);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(IMMERSIVE_STICKY, view.getSystemUiVisibility());
	}
}
