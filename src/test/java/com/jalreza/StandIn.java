package com.jalreza;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the stand-in ad server (stubs/AdServer.java) on a folder of the test's own replies and
 * points this JVM at it through the proxy and trust store settings.
 */
public class StandIn implements AutoCloseable {
	public final Path folder;
	private final Process process;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public StandIn() throws Exception {
		// Each file under this folder is the reply served at its relative path.
		folder = Files.createTempDirectory("replies");
		int port;
		// Port 0 lets the system pick a free port; it is released again so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The java of the running JVM, which runs the server's source file without a separate
		// compile step.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		process = new ProcessBuilder(java, "stubs/AdServer.java", folder.toString(), Integer.toString(port))
				.redirectErrorStream(true).start();
		final CountDownLatch started = new CountDownLatch(1);
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = r.readLine()) != null) {
						System.out.println("[stand-in] " + line);
						// The banner line releases the wait; every other line is recorded as a
						// request.
						if (line.startsWith("stand-in ad server on")) {
							started.countDown();
						} else {
							requests.add(line);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		// Daemon, so the reader never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();
		if (!started.await(60, TimeUnit.SECONDS)) {
			fail("stand-in ad server did not start");
		}
		// Every HTTP and HTTPS request of this JVM, to any host, goes through the server as its
		// proxy.
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", Integer.toString(port));
		}
		// Relative to the working directory; the store must exist, or reading it below throws.
		Path trustStore = Paths.get("target/stand-in/truststore.p12").toAbsolutePath();
		System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// The default TLS context reads those settings once, when it is first made: a context made
		// now on that store stands in for one that something made before.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(trustStore)) {
			store.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(tls);
		// HttpsURLConnection keeps its own default factory, so it is replaced too.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** Writes the reply served at path. */
	public void reply(String path, String body) throws Exception {
		reply(path, body.getBytes("UTF-8"));
	}

	public void reply(String path, byte[] body) throws Exception {
		// path must start with "/", which is dropped: "/a/b.json" becomes a/b.json under the
		// folder.
		Path file = folder.resolve(path.substring(1));
		Files.createDirectories(file.getParent());
		Files.write(file, body);
	}

	/** Removes the reply at path, so that it answers 204. */
	public void noFill(String path) throws Exception {
		Files.deleteIfExists(folder.resolve(path.substring(1)));
	}

	/** Waits for a request whose line holds each of the parts, and gives that line. */
	public String request(final String... parts) {
		final String[] found = new String[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				// A synchronized list must be locked by hand while it is iterated.
				synchronized (requests) {
					for (String r : requests) {
						boolean all = true;
						for (String p : parts) {
							// With no parts, the first request recorded matches.
							all &= r.contains(p);
						}
						if (all) {
							found[0] = r;
							return true;
						}
					}
				}
				return false;
			}
		});
		// The first matching line, in the order the requests arrived.
		return found[0];
	}

	public List<String> requests() {
		synchronized (requests) {
			// The copy is taken under the lock, so callers can walk it freely.
			return new ArrayList<String>(requests);
		}
	}

	/** Runs the main looper, advancing its clock, until the condition holds or 30 s pass. */
	public static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			// The condition is checked before each step, so one that already holds returns at
			// once.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out");
				}
				ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			// A failed assertion passes through as it is; other exceptions are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts an activity as the system does, and tells its window that it shows: Robolectric's
	 * window manager leaves the app's windows hidden.
	 */
	public static <T extends Activity> T show(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// Runs what is already queued without moving the clock.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Plays the video screen that the intent starts, as the system would: the media player plays
	 * a 4 s video by the looper's clock; the screen is closed when it finishes.
	 */
	public static Activity play(Intent intent) throws Exception {
		// Applies to every media player made from now on, not only this screen's.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		// Bounded by the 30 s limit of await.
		await(() -> screen.get().isFinishing());
		// The screen's own pause, stop and destroy steps run before it is given back.
		screen.pause().stop().destroy();
		return screen.get();
	}

	/** The views of a type under root, in order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The root comes first, then its children depth-first, in child order.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	@Override
	public void close() {
		// The proxy and trust settings stay set after the server is gone.
		process.destroy();
	}
}
