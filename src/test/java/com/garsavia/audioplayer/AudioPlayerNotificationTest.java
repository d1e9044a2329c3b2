/*
 * Checks that playing a track puts up a foreground notification with the track's title, album and
 * artist line, and Previous, Pause and Next buttons, and that those buttons and hardware media
 * keys become service commands. Each test builds an AudioRig over a fresh temporary folder. A
 * notification tap goes out as a broadcast to a receiver, which starts the service with a command
 * intent; the rig then delivers that intent by hand. The media-button test only reads the action
 * of the intent the receiver started, without running the service.
 */
package com.garsavia.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;

import com.garsavia.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The playing track's notification and the media buttons that drive the service. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerNotificationTest {
	/**
	 * Each test gets its own folder for the rig's server content, and the rule deletes it
	 * afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private AudioRig rig;

	@Before
	public void setUp() throws Exception {
		rig = new AudioRig(tmp.getRoot().toPath());
	}

	@After
	public void tearDown() {
		// Destroys the service if one was created and stops the fixture, so no server or service
		// carries over into the next test.
		rig.stop();
	}

	private Notification shown() {
		// Reads the notification under id 1 from the service's own notificationManager; the first
		// test also checks that 1 is the foreground notification id, so the two must agree.
		return shadowOf(rig.service.get().notificationManager).getNotification(1);
	}

	/**
	 * Every title is followed by a semicolon, so three buttons give "Previous;Pause;Next;" and the
	 * button order is part of each comparison.
	 */
	private static String actions(Notification n) {
		StringBuilder s = new StringBuilder();
		for (Notification.Action a : n.actions) {
			s.append(a.title).append(';');
		}
		return s.toString();
	}

	/** Taps a notification button: its broadcast reaches the receiver, which commands the service. */
	private void press(Notification n, int index) throws Exception {
		// Sending the PendingIntent only queues the broadcast; idling the main looper runs the
		// receiver, and exactly one started command must come of each tap, so a tap that starts
		// none or several fails.
		n.actions[index].actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertEquals(1, rig.deliverStartedCommands());
	}

	@Test
	public void notificationShowsTheTrackAndItsButtonsDriveTheService() throws Exception {
		// Queues the album's two tracks and plays index 0, Morning.
		AudioPlayerService service = rig.play(0);
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		Notification n = shown();
		assertEquals("Morning", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("First Light - The Quiet Band", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Previous;Pause;Next;", actions(n));

		// The third button is Next: the queue index goes from 0 to 1, and the notification is
		// posted again with the new title.
		press(n, 2);
		assertEquals(1, App.instance.getPlaybackQueue().currentIndex);
		assertEquals("Noon", service.player.track.title);
		assertEquals("Noon", shown().extras.getString(Notification.EXTRA_TITLE));

		press(shown(), 0);
		assertEquals("Morning", service.player.track.title);

		// The middle button toggles playback, and its label flips between Pause and Play; the test
		// expects player state 5 after the first press and 4 after the second.
		press(shown(), 1);
		assertEquals(5, service.player.state);
		assertEquals("Previous;Play;Next;", actions(shown()));
		press(shown(), 1);
		assertEquals(4, service.player.state);
		assertEquals("Previous;Pause;Next;", actions(shown()));
	}

	private String commandFor(Intent button) {
		// getNextStartedService takes the intent off the queue, so each call sees only what its
		// own broadcast started, and returns null when the receiver started nothing.
		rig.app.sendBroadcast(button);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(rig.app).getNextStartedService();
		return started == null ? null : started.getAction();
	}

	private static Intent key(int action, int code, int repeat) {
		// The KeyEvent arguments are down time, event time, action, key code and repeat count; a
		// repeat count above 0 marks a key being held down.
		return new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(org.robolectric.RuntimeEnvironment.getApplication(), RemoteControlReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, action, code, repeat));
	}

	@Test
	public void eachMediaButtonSendsItsCommand() {
		String p = "com.garsavia.audioplayer.";
		assertEquals(p + "PLAY_PAUSE", commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0)));
		assertEquals(p + "PLAY_PAUSE", commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)));
		assertEquals(p + "PLAY_PAUSE", commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0)));
		assertEquals(p + "STOP", commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP, 0)));
		assertEquals(p + "PREVIOUS", commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0)));
		assertEquals(p + "NEXT", commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
		// EXIT is not a key event: an intent with that action, sent straight to the receiver, is
		// passed on as the same command.
		assertEquals(p + "EXIT", commandFor(new Intent(p + "EXIT").setClass(rig.app, RemoteControlReceiver.class)));
		// Only the first press of a key counts: releases and held-key repeats send nothing.
		assertNull(commandFor(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
		assertNull(commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1)));
	}
}
