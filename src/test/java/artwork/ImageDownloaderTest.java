/*
 * Plays an album through AudioRig and reads the artwork from the playback notification, comparing
 * bitmap widths: 40 for the server's cover.jpg and 16 for the PNG written into the first track's
 * cached file. A Robolectric shadow of MediaMetadataRetriever parses the small hand-built tag in
 * that file. The audioPlayerExtractEmbeddedArtwork setting then decides which of the two pictures
 * the notification shows.
 */
package artwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;

import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.audioplayer.AudioRig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import app.content.Episode2;

/** Artwork of the playing track: the picture embedded in its cached file, else the server's cover. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDownloaderTest.EmbeddedPicture.class)
public class ImageDownloaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Made by start, and stopped after each test only if that test created it.
	 */
	private AudioRig rig;

	/** The platform's reading of a file's ID3 tag: the picture of its APIC frame. */
	@Implements(MediaMetadataRetriever.class)
	public static class EmbeddedPicture extends ShadowMediaMetadataRetriever {
		/**
		 * Kept from setDataSource for getEmbeddedPicture; offset and length are not used, so
		 * reading starts wherever the descriptor stands.
		 */
		private FileDescriptor fd;

		@Implementation
		@Override
		protected void setDataSource(FileDescriptor fd, long offset, long length) {
			this.fd = fd;
		}

		@Implementation
		protected byte[] getEmbeddedPicture() throws IOException {
			DataInputStream in = new DataInputStream(new FileInputStream(fd));
			byte[] header = new byte[10];
			in.readFully(header);
			// A file that does not begin with ID3 has no picture.
			if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
				return null;
			}
			byte[] id = new byte[4];
			in.readFully(id);
			// After the 10-byte header come a 4-byte frame id, a 4-byte frame size that sizes the
			// array, and 2 flag bytes that are skipped.
			byte[] frame = new byte[in.readInt()];
			in.readShort();
			in.readFully(frame);
			// text encoding, MIME type and NUL, picture type, empty description and NUL
			int at = 1;
			while (frame[at++] != 0) { }
			at += 2;
			// Only an APIC frame yields a picture; any other id gives null.
			return new String(id, "US-ASCII").equals("APIC") ? java.util.Arrays.copyOfRange(frame, at, frame.length) : null;
		}
	}

	@After
	public void tearDown() {
		if (rig != null) {
			rig.stop();
		}
	}

	/**
	 * A blank RGB image of the given size, encoded as PNG bytes; the test later checks only its
	 * width.
	 */
	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The album with a cover on the server, logged in with the artwork setting as given. */
	private void start(boolean extract) throws Exception {
		// A 40 by 40 JPEG cover in the album folder, which is the width the server artwork shows.
		File cover = new File(tmp.getRoot(), "Music/The Quiet Band/First Light/cover.jpg");
		cover.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", cover);
		// apply updates the in-memory preferences at once, so the rig built next sees the setting.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("audioPlayerExtractEmbeddedArtwork", extract).apply();
		rig = new AudioRig(tmp.getRoot().toPath());
	}

	/** The first track as cached earlier, its tag holding a 16x12 picture. */
	private void cacheFirstTrack() throws Exception {
		// Placed where the player cache keeps the first track, under the track's own path.
		File file = new File(AudioPlayerService.audioCacheDir, ((Episode2) rig.album().get(0)).getPath());
		file.getParentFile().mkdirs();
		byte[] picture = png(16, 12);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Frame body in the order the shadow reads it: encoding 0, MIME type, NUL, picture type 3,
		// the empty description's NUL, then the picture.
		frame.write(0);
		frame.write("image/png".getBytes("US-ASCII"));
		frame.write(new byte[] {0, 3, 0});
		frame.write(picture);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// ID3 plus three more bytes and a 4-byte tag size make up the 10 header bytes; the
			// shadow checks only the ID3 part of them.
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0});
			out.writeInt(10 + frame.size());
			out.write("APIC".getBytes("US-ASCII"));
			out.writeInt(frame.size());
			out.writeShort(0);
			out.write(frame.toByteArray());
			out.write(new byte[4000]);
		}
	}

	/** Waits for the notification of the track to carry artwork, and gives its width. */
	private int artworkWidth(String title) throws Exception {
		// Polls until notification 1 shows this track's title and has a large icon, so that an
		// icon left over from the previous track is not taken.
		AudioRig.await("artwork of " + title, () -> {
			Notification n = shadowOf(rig.service.get().notificationManager).getNotification(1);
			return title.equals(n.extras.getString(Notification.EXTRA_TITLE)) && n.getLargeIcon() != null;
		});
		Notification n = shadowOf(rig.service.get().notificationManager).getNotification(1);
		return ((BitmapDrawable) n.getLargeIcon().loadDrawable(rig.app)).getBitmap().getWidth();
	}

	@Test
	public void withTheSettingOnTheCachedTracksOwnPictureIsShown() throws Exception {
		start(true);
		cacheFirstTrack();
		rig.play(0);
		// 16 is the embedded PNG's width, so the cached picture was chosen over the cover.
		assertEquals(16, artworkWidth("Morning"));
		// A track without a picture of its own shows the server's cover.
		rig.command(new Intent("com.garsavia.audioplayer.NEXT", null, rig.app, AudioPlayerService.class));
		assertEquals(40, artworkWidth("Noon"));
	}

	@Test
	public void withTheSettingOffTheServerCoverIsShown() throws Exception {
		start(false);
		cacheFirstTrack();
		rig.play(0);
		// With the setting off, the cover's width of 40 shows even though the cached file holds a
		// picture.
		assertEquals(40, artworkWidth("Morning"));
	}
}
