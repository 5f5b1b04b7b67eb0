// Starts the stand-in servers once for the JVM: the backend API (Backend) over HTTPS on port 443,
// and over plain HTTP on port 80 the media files (media.example, images.example, video.example)
// and PubNub (PubnubServer). The app's hosts reach them through the JVM settings in the pom: a
// hosts file for the HTTPS names and an HTTP proxy at 127.0.0.1:80 for every plain-HTTP call.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServers {
	/** Samples a second in the reference sensor files. */
	public static final int SENSOR_RATE = 20;

	public static Backend backend;
	public static PubnubServer pubnub;
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private StubServers() {
	}

	public static synchronized void start() throws Exception {
		if (backend != null) return;
		backend = new Backend(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")),
				StandardCharsets.UTF_8)));
		pubnub = new PubnubServer();
		// Every picture served here is a plain one-colour 16 by 9 PNG, and every video URL answers
		// with a short line of text rather than video data.
		files.put("img/placeholder_profile.png", png(0xCFD8DC));
		for (Backend.User u : backend.users) {
			if (!u.pictureFile.isEmpty()) files.put(u.pictureFile, png(0x90CAF9));
		}
		for (Backend.Workout w : backend.workouts) {
			files.put(w.pictureFile, png(0xFFCC80));
			files.put(w.videoURL, ("stand-in video " + w.videoURL).getBytes(StandardCharsets.UTF_8));
			files.put(w.sensorFile, sensorFile(w.id, w.length).getBytes(StandardCharsets.UTF_8));
		}

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", exchange -> backend.handle(exchange));
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", StubServers::handleHttp);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** Requests come as absolute URIs through the proxy setting, so the host picks the service. */
	private static void handleHttp(HttpExchange exchange) throws IOException {
		// Only hosts ending in pubnub.com and the three media names are answered; any other
		// plain-HTTP host gets 404 here instead of reaching the real site.
		String host = String.valueOf(exchange.getRequestURI().getHost()).toLowerCase(Locale.ROOT);
		if (host.endsWith("pubnub.com")) {
			pubnub.handle(exchange);
			return;
		}
		byte[] file = host.matches("(media|images|video)\\.example")
				? files.get(exchange.getRequestURI().getPath().substring(1)) : null;
		if (file == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
		}
		exchange.close();
	}

	/**
	 * A reference recording of SENSOR_RATE rows a second from 1 s on: fields 3-5 gravity and 6-8
	 * linear acceleration in g, 9-11 rotation in rad/s, 12 the time in seconds; waves whose speed
	 * depends on the workout.
	 */
	public static String sensorFile(int workoutId, int seconds) {
		StringBuilder csv = new StringBuilder();
		double f = 0.4 + 0.2 * workoutId;
		for (int i = 0; i <= seconds * SENSOR_RATE; i++) {
			double t = 1.0 + (double) i / SENSOR_RATE, w = 2 * Math.PI * f * t;
			double gx = 0.2 * Math.sin(0.3 * t), gz = Math.sqrt(1 - gx * gx);
			csv.append(String.format(Locale.ROOT, "%d,ref,0,%.4f,0,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n", i,
					gx, gz, 0.8 * Math.sin(w), 0.6 * Math.sin(0.5 * w + 1), 0.5 * Math.cos(w),
					1.5 * Math.sin(w + 0.5), Math.cos(0.7 * w), 0.7 * Math.sin(1.3 * w), t));
		}
		return csv.toString();
	}

	private static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 9; y++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The key store that the build makes with keytool, which the test JVM also trusts. */
	private static SSLContext sslContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}
}
