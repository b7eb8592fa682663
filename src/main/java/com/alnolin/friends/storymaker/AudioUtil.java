/*
 * Records microphone audio into one AAC file per id and plays such files back, telling native code
 * when playback ends. The recorder and player live in fields: a start call creates one, and a stop
 * call stops, releases and nulls it, so a second stop does nothing. The completion notice reaches
 * native code on the GL thread through the shared Cocos2dx surface view.
 */
package com.alnolin.friends.storymaker;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AudioUtil extends Activity {

	private static final String LOG_TAG = "AudioUtil";
	private Context context;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private boolean audioPlaybackPaused = false;

	public AudioUtil(Context aContext) {
		context = aContext;
	}

	/*
	 * Recording of audio
	 */

	public void startRecording(String aAudioId) {

		// Id "p1" maps to <files dir>/audio/p1.m4a, the same path startPlayback reads.
		String filename = context.getFilesDir().getAbsolutePath() + "/audio/" + aAudioId + ".m4a";

		Log.d(LOG_TAG, filename);

		recorder = new MediaRecorder();
		// MediaRecorder needs this order: source, then output format, then output file and
		// encoder, then prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(filename);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			recorder.prepare();
		} catch (IOException e) {
			Log.e(LOG_TAG, "recording prepare() failed");
			// start() would throw on a recorder that is not prepared
			recorder.release();
			recorder = null;
			return;
		}
		recorder.start();

	}

	public void stopRecording() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	/*
	 * Playback of audio
	 */

	public void startPlayback(String aAudioId) {
		// A player from an earlier call is released before it is replaced
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			String filename = context.getFilesDir().getAbsolutePath() + "/audio/" + aAudioId + ".m4a";

			player.setDataSource(filename);

			// The listener starts playback once asynchronous preparation finishes, so this method
			// returns before any audio plays.
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer aPlayer) {
					aPlayer.start();
				}
			});

			player.prepareAsync();

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer aPlayer) {
					// The player is released first, so isAudioPlaying and isAudioPaused already
					// report false when native code is told.
					stopPlayback();
					// Notify the native side on the GL thread
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							audioPlaybackDidComplete();
						}
					});
				}
			});

		} catch (IOException e) {
			Log.e(LOG_TAG, "playback prepare() failed");
			player.release();
			player = null;
		}

	}

	public void pausePlayback() {
		Log.d(LOG_TAG, "playback paused");
		// Needs a live player: call only between startPlayback and a stop or completion.
		player.pause();
	}

	public void resumePlayback() {
		Log.d(LOG_TAG, "playback resumed");
		player.start();
	}

	public void stopPlayback() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public boolean isAudioPlaying() {
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}

	public boolean isAudioPaused() {
		// Paused means not playing but past the start: stopped at 1500 ms gives true, while a
		// player still preparing at 0 ms gives false.
		return (player != null && !player.isPlaying() && player.getCurrentPosition() > 0);
	}

	/*
	 * Native method invitations
	 */
	public static native void audioPlaybackDidComplete();
}
