/*
 * Robolectric tests of VideoPlayerActivity as the internal player. Each test starts from the
 * details page's Play action, builds the activity from the intent that page launched, and watches
 * its videoView through Robolectric's ShadowVideoView. Robolectric never prepares a stream or
 * fails one, so the tests fire those media-player events by calling the listeners the view
 * registered. The tests then tap buttons and menu items and idle the main looper so that posted
 * work and dialog fragments run. Finally they check the playback state, the position, the subtitle
 * view and the dialogs shown.
 */
package com.garsavia.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.videoplayer.ServiioVideoView.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.TimeUnit;

import app.browse.dialog.JumpToPositionDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * JUnit gives each test a fresh folder for the media the details page works from and deletes
	 * it afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DetailsPage page;
	private Intent intent;
	private ActivityController<VideoPlayerActivity> controller;
	private VideoPlayerActivity player;
	/**
	 * Records the URI, the play/pause state and the listeners the activity set on its videoView.
	 */
	private ShadowVideoView video;

	/** Plays the movie in the internal player from its details page (Play). */
	@Before
	public void play() throws Exception {
		page = new DetailsPage(tmp.newFolder("media").toPath());
		// commit() writes synchronously, so the internal player is chosen before Play is tapped.
		PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putString("videoPlayer", "INTERNAL").commit();
		page.tap(100); // Play, in the default quality
		// The intent the Play tap started; its data is the stream URI the player is expected to
		// load.
		intent = page.nextActivity();
		controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		player = controller.get();
		video = shadowOf(player.videoView);
		// Runs the work the activity posted in its first 300 ms before any test starts.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	@After
	public void stop() {
		page.close();
	}

	/** The stream is ready, as the media player reports it. */
	private void prepared() {
		// Stands in for the media player reporting that the stream is ready; the MediaPlayer
		// passed is a fresh one.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
	}

	/**
	 * Types the digits one at a time at the cursor, as keys would, so the field formats after each
	 * digit. For example, "000010" is 00:00:10, which the tests expect to read back as 10000 ms.
	 */
	private void jumpTo(String digits) {
		shadowOf(player).clickMenuItem(R.id.menu_item_jump_to);
		// Showing the dialog commits a fragment transaction that runs later, so the looper must
		// idle before findFragmentByTag can find it.
		ShadowLooper.idleMainLooper();
		JumpToPositionDialogFragment jump = (JumpToPositionDialogFragment) player.getSupportFragmentManager()
				.findFragmentByTag(JumpToPositionDialogFragment.TAG);
		EditText field = jump.inputField;
		for (char digit : digits.toCharArray()) {
			field.getText().insert(field.getSelectionStart(), String.valueOf(digit));
		}
		jump.positiveButton.performClick();
		// Runs what the OK click posted before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns the AlertDialog the player shows under the tag DIALOG_FRAGMENT, and fails the test
	 * if no such fragment exists.
	 */
	private AlertDialog shownDialog() {
		ShadowLooper.idleMainLooper();
		DialogFragment fragment = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT");
		assertNotNull(fragment);
		return (AlertDialog) fragment.getDialog();
	}

	@Test
	public void playsStreamPausesAndJumpsToPosition() {
		assertEquals(intent.getDataString(), video.getVideoURIString());
		// The view is already started before the prepared event is fired.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		prepared();

		// The button toggles: the first click pauses the view and the second starts it again.
		player.playPauseButton.performClick();
		assertEquals(PlaybackState.PAUSED, player.getPlaybackState());
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		player.playPauseButton.performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		jumpTo("000010");
		assertEquals(10000, player.videoView.getCurrentPosition());
		assertEquals(PlaybackState.PLAYING, player.getPlaybackState());
	}

	@Test
	public void jumpFieldKeepsItsTimeForm() {
		prepared();
		shadowOf(player).clickMenuItem(R.id.menu_item_jump_to);
		ShadowLooper.idleMainLooper();
		EditText field = ((JumpToPositionDialogFragment) player.getSupportFragmentManager()
				.findFragmentByTag(JumpToPositionDialogFragment.TAG)).inputField;
		field.setText("123456");
		assertEquals("12:34:56", field.getText().toString());
		// Deleting a separator clears the digit before it.
		field.getText().delete(5, 6);
		assertEquals("12:30:56", field.getText().toString());
		// Minutes 75 and seconds 99 are each capped at 59, while the hours keep 99.
		field.setText("997599");
		assertEquals("99:59:59", field.getText().toString());
	}

	@Test
	public void viewSeeksInMillisecondsAndCountsFromTheVideoLoaded() {
		prepared();
		// The standard seek, as VideoView itself makes it once the stream is ready, is in milliseconds.
		player.videoView.seekTo(10000);
		assertEquals(10000, player.videoView.getCurrentPosition());
		// A transcoded stream restarted at 90 s, then a direct one loaded: no restart offset is left.
		player.videoView.setVideoAndSeek(intent.getData(), true, 90);
		player.videoView.setVideo(intent.getData(), intent.getStringExtra("mimeType"), false);
		assertEquals(10000, player.videoView.getCurrentPosition());
	}

	@Test
	public void subtitlesShownWhileTheirCueLasts() throws Exception {
		// The test waits in real time for subtitlesLoaded, checking every 20 ms for up to 20 s;
		// past the deadline, the size check below fails instead of hanging.
		long deadline = System.currentTimeMillis() + 20000;
		while (!player.subtitlesLoaded && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(1, player.subtitles.size());
		prepared();
		// Turns subtitles on; the 100 ms of looper time lets the cue for the start of the stream
		// appear.
		player.subtitlesButton.performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, player.subtitlesText.getVisibility());
		assertEquals("Hello there", player.subtitlesText.getText().toString());

		jumpTo("000010");
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// At 10 s that cue is over, so the text is hidden but keeps its place (INVISIBLE, not
		// GONE).
		assertEquals(View.INVISIBLE, player.subtitlesText.getVisibility());
	}

	@Test
	public void resumesFromLastPositionAfterLeaving() {
		prepared();
		jumpTo("000010");
		// Simulates leaving the activity and coming back; on return the player asks in a dialog
		// whether to resume playback.
		controller.pause().resume().postResume();

		AlertDialog resume = shownDialog();
		assertEquals(player.getString(R.string.error_playback_interrupted), shadowOf(resume).getMessage().toString());
		// Accepting reloads the same stream, seeks to the 10 s it was left at and starts playing.
		resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(intent.getDataString(), video.getVideoURIString());
		assertEquals(10000, player.videoView.getCurrentPosition());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void errorDialogWhenStreamFails() {
		// The stream fails before it is ready, as the media player reports it.
		video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		AlertDialog error = shownDialog();
		assertEquals(player.getString(R.string.error_failed_to_connect), shadowOf(error).getMessage().toString());
		// The negative button ends the activity, as isFinishing shows.
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(player.isFinishing());
	}
}
