package com.garsavia;

import app.cache.LoginTask;
import app.cache.RequestSigner;
import app.http.Server;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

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
		write("Movies/Big Trip (2010).mp4", 40000);
		write("Shows/Northern Lights/Season 1/Northern Lights S01E01 Pilot.mkv", 30000);
		write("Shows/Northern Lights/Season 1/Northern Lights S01E02 Dawn.mkv", 30000);
		write("Music/The Quiet Band/First Light/01 Morning.mp3", 20000);
		write("Music/The Quiet Band/First Light/02 Noon.mp3", 20000);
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

	private void write(String name, int size) throws IOException {
		Path file = folder.resolve(name);
		Files.createDirectories(file.getParent());
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (i * 31 + name.length());
		}
		Files.write(file, bytes);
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
