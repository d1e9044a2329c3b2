package com.garsavia;

import app.cache.LoginTask;
import app.cache.RequestSigner;
import app.http.Server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mediaserver.MediaServer;

/**
 * The stand-in media server on a folder of a few small media files, and the app's own way of
 * adding it (as a server added by hand stores it) and logging in to it.
 */
public final class MediaFixture {
	public static final String USER = "admin";
	public static final String PASSWORD = "secret";

	public final Path folder;
	public final MediaServer server;

	/** Starts the stand-in on free ports of 127.0.0.1; restPort 0 picks a free one too. */
	public MediaFixture(Path folder, int restPort) throws IOException {
		this(folder, 0, restPort);
	}

	/**
	 * As above with a given CDS port too: a server found on the network is checked and logged in
	 * at the app's fixed ports, CDS 23424 and REST 23423.
	 */
	public MediaFixture(Path folder, int cdsPort, int restPort) throws IOException {
		this.folder = folder;
		mp4(folder.resolve("Movies/Big Trip (2010).mp4"), 5400, 1920, 1080);
		mp4(folder.resolve("Shows/Northern Lights/Season 1/Northern Lights S01E01 Pilot.mp4"), 2700, 1280, 720);
		mp4(folder.resolve("Shows/Northern Lights/Season 1/Northern Lights S01E02 Dawn.mp4"), 2700, 1280, 720);
		wav(folder.resolve("Music/The Quiet Band/First Light/01 Morning.wav"), 200);
		mp3(folder.resolve("Music/The Quiet Band/First Light/02 Noon.mp3"), 200);
		image("Pictures/Holiday/beach.jpg", 0xff3070c0);
		image("Pictures/Holiday/hills.jpg", 0xff30a040);
		server = new MediaServer(folder, PASSWORD, Arrays.asList(USER), cdsPort, restPort, 0);
		// The stand-in answers only the authorization scheme the app's own signer uses.
		server.setBrand(new RequestSigner(PASSWORD).authorization.split(" ")[0]);
		// The app refuses a server of the free edition: the tests' server is set to the paid one.
		server.setEdition("PRO");
		server.start();
	}

	/** The server as AddServerActivity stores one with a user name: the signed password. */
	public Server addServer() {
		Server s = new Server();
		s.name = "Home";
		s.address = "127.0.0.1";
		s.port = server.getCdsPort();
		s.username = USER;
		s.hashedPassword = RequestSigner.sign(USER, PASSWORD);
		App.instance.serverStore.saveServer(s);
		return s;
	}

	/** Logs in as a tap on the saved server does; null on success, else the error. */
	public Exception login(Server s) {
		return new LoginTask(null).doInBackground(s);
	}

	public void stop() {
		server.stop();
	}

	/** A WAV track of silence, seconds long (8-bit mono, 100 samples a second). */
	public static void wav(Path file, int seconds) throws IOException {
		Files.createDirectories(file.getParent());
		AudioInputStream samples = new AudioInputStream(new ByteArrayInputStream(new byte[100 * seconds]),
				new AudioFormat(100, 8, 1, true, false), 100 * seconds);
		AudioSystem.write(samples, AudioFileFormat.Type.WAVE, file.toFile());
	}

	/**
	 * An MP3 track at 32 kbit/s and 44.1 kHz (104-byte frames of 1152 samples), seconds long, after
	 * an ID3v2 tag: its frames keep only their header.
	 */
	public static void mp3(Path file, int seconds) throws IOException {
		Files.createDirectories(file.getParent());
		int frames = seconds * 44100 / 1152 + 1;
		ByteBuffer mp3 = ByteBuffer.allocate(30 + 104 * frames).put("ID3".getBytes()).put(new byte[] {3, 0, 0, 0, 0, 0, 20});
		for (int i = 0; i < frames; i++) {
			mp3.putInt(30 + 104 * i, 0xfffb1000);
		}
		Files.write(file, mp3.array());
	}

	/**
	 * An MP4 video: its length in its mvhd box, its size in its avc1 entry, 40000 bytes of (not
	 * decodable) frames.
	 */
	public static void mp4(Path file, int seconds, int width, int height) throws IOException {
		byte[] mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, seconds * 1000).array();
		byte[] hdlr = ByteBuffer.allocate(25).put(8, "vide".getBytes()).array();
		byte[] avc1 = ByteBuffer.allocate(78).putShort(24, (short) width).putShort(26, (short) height).array();
		byte[] moov = box("moov", box("mvhd", mvhd), box("trak", box("mdia", box("hdlr", hdlr),
				box("minf", box("stbl", box("stsd", new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, box("avc1", avc1)))))));
		byte[] frames = new byte[40000];
		new Random(seconds).nextBytes(frames);
		Files.createDirectories(file.getParent());
		Files.write(file, ByteBuffer.allocate(moov.length + 40024).put(box("ftyp", "isom".getBytes(), new byte[4])).put(moov)
				.put(box("mdat", frames)).array());
	}

	private static byte[] box(String type, byte[]... parts) {
		int size = 8;
		for (byte[] p : parts) {
			size += p.length;
		}
		ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(type.getBytes());
		for (byte[] p : parts) {
			box.put(p);
		}
		return box.array();
	}

	private void image(String name, int argb) throws IOException {
		Path file = folder.resolve(name);
		Files.createDirectories(file.getParent());
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, argb);
			}
		}
		ImageIO.write(image, "jpg", new File(file.toString()));
	}
}
