/*
 * Tests the sound-pack download end to end against a loopback HttpServer that serves
 * stubs/sound-server. Tests either tap the menu's download dialog through AppDriver or build
 * DownloadService directly with the intent MainActivity would send, then check the unpacked files,
 * the count of zip requests and the notifications. The server's handler shares state with the
 * tests through fields: serversList picks the servers.txt reply, stallFirstZip with the stalled
 * latch holds the first zip open, zipRequests counts zip fetches, and onServersList slips a cancel
 * into the list request. Call startServer before any download meant to succeed; stopServer runs
 * after every test.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mobile.bizo.fiszki.data.Translation;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.lingala.zip4j.core.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Word-sound packs: the menu's download dialog fetches and unpacks them from the local server, and the words then speak. */
@RunWith(RobolectricTestRunner.class)
public class DownloadResourcesTest {
	/**
	 * Relative path, resolved against the test run's working directory; the handler and
	 * packsAreListed... both read files from it.
	 */
	private static final File SERVED = new File("stubs/sound-server");
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The stalled zip response waits on this latch; only stopServer counts it down, so during a
	 * test the stall ends only at the 20-second timeout.
	 */
	private final CountDownLatch stalled = new CountDownLatch(1);
	/**
	 * Counts only zip requests that found a file, because body != null is tested before the
	 * increment; 404'd zips are not counted.
	 */
	private final AtomicInteger zipRequests = new AtomicInteger();
	private HttpServer server;
	/** servers.txt as served; null answers 404. */
	private String serversList;
	/**
	 * Takes effect only on the request that makes zipRequests reach 1, so a test resets
	 * zipRequests to 0 to aim the stall at its next download.
	 */
	private boolean stallFirstZip;
	/** Run on the service while servers.txt is asked for (as a cancel tapped meanwhile). */
	private Runnable onServersList;

	/** A loopback server on the configured port, serving stubs/sound-server. */
	private void startServer() throws Exception {
		// Reloaded from the file on every start; tests may overwrite it afterwards, and null makes
		// servers.txt answer 404.
		serversList = new String(Files.readAllBytes(new File(SERVED, "servers.txt").toPath()), "UTF-8");
		// Backlog 0 lets the JDK pick its default; the port must match the addresses in the served
		// lists.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		// Each exchange gets its own thread, so a stalled zip holds only its own thread while the
		// next server's request is still answered.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Runs on the server thread before any reply is sent, so a cancel reaches the service
			// while its list request is still open.
			if (path.equals("/servers.txt") && onServersList != null) {
				onServersList.run();
			}
			// For example, /sounds/2.zip maps to stubs/sound-server/sounds/2.zip.
			File file = new File(SERVED, path);
			byte[] body = path.equals("/servers.txt") ? (serversList == null ? null : serversList.getBytes("UTF-8"))
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			if (body != null && path.endsWith(".zip") && zipRequests.incrementAndGet() == 1 && stallFirstZip) {
				// The headers promise the full length but no byte is written; the exchange closes
				// once the latch opens or 20 seconds pass.
				exchange.sendResponseHeaders(200, body.length);
				try {
					stalled.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				exchange.close();
				return;
			}
			// -1 tells HttpServer the 404 carries no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Releases a stalled handler thread before the server is stopped.
		stalled.countDown();
		// Null in tests that never started the server.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Waits for the service the dialog's thread starts, then runs it. */
	private static void runDownload(AppDriver app) throws Exception {
		// Polls up to 100 times, 50 ms of wall time plus 50 ms of scene time each, until the
		// dialog's background thread has asked for the service; runServices then runs it whether
		// or not it arrived.
		for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
			Thread.sleep(50);
			TestScreen.run(50);
		}
		app.runServices();
		// Lets the scene react to the finished download.
		TestScreen.run(500);
	}

	@Test
	public void acceptedDownloadUnpacksThePacksAndWordsSpeakInLearnAndMarmots() throws Exception {
		startServer();
		AppDriver app = new AppDriver().toMenu();
		List<Object> played = Collections.synchronizedList(new ArrayList<Object>());
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// This menu tap brings up the dialog whose Download button is pressed next.
		app.tap(210, 200);
		TestScreen.run(500);
		assertTrue(app.press("Download"));
		runDownload(app);

		assertFalse(app.screen().contains("notification"));
		// One request for each of the four packs getZipsToDownload lists.
		assertEquals(4, zipRequests.get());
		assertTrue(new File(context.getFilesDir(), "1/agua.zip").isFile());
		// The downloaded archive is not kept once its contents are in the 1 directory.
		assertFalse(new File(context.getFilesDir(), "1.zip").exists());

		TestScreen.run(1500);
		app.tap(200, 200);
		// Waits up to 40 rounds of 50 ms for the first sound to be handed to the media player.
		for (int i = 0; i < 40 && played.isEmpty(); i++) {
			Thread.sleep(50);
			TestScreen.run(50);
		}
		assertEquals(1, played.size());
		assertTrue(app.screen(), app.screen().contains("learn_pronunciation.png"));
		assertEquals(1, new File(context.getFilesDir(), "words").list().length);

		app.tap(400, 240);
		TestScreen.run(500);
		app.back();
		TestScreen.run(1000);
		app.tap(210, 200);
		TestScreen.run(500);
		// With every pack present, the same menu tap no longer offers the download.
		assertFalse(app.screen().contains("Download the pronunciation"));
		app.back();
		TestScreen.run(1000);
		app.openGame(1000, 6, 590, 235, 765, 200, 310, 200);
		TestScreen.run(7000);
		assertTrue(app.screen(), app.screen().contains("speaker.png"));
		// More than four plays means the game kept speaking words after the one heard in learning.
		assertTrue(played.size() > 4);
	}

	@Test
	public void serverDownLeavesTheConnectionProblemToTap() throws Exception {
		// No startServer here, so nothing answers on the port and the download fails.
		AppDriver app = new AppDriver().toMenu();
		app.tap(210, 200);
		TestScreen.run(500);
		app.press("Download");
		runDownload(app);

		String screen = app.screen();
		assertTrue(screen, screen.contains("notification\n  title: Word pronunciations\n  text: Word pronunciations\n  text: Download failed\n"));
		// Sending the failure notification's intent starts a service; runServices runs it, which
		// shows the toast and clears the notification.
		shadowOf(context.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
		app.runServices();
		assertEquals("Connection problem. Try again later.", ShadowToast.getTextOfLatestToast());
		assertFalse(app.screen().contains("notification"));
	}

	/** Runs DownloadService for 2.zip as MainActivity starts it; a cancel intent, when asked for, comes while the server list loads. */
	private void download(final boolean cancelMeanwhile) {
		// Both arrays are read by position: 2.zip with its CSV size.
		Intent intent = new Intent(context, DownloadService.class).putExtra(DownloadService.ZIP_NAMES_ARRAY, new String[] {"2.zip"})
				.putExtra(DownloadService.ZIP_SIZES_ARRAY, new int[] {34443});
		// Each text maps EN to its own key, so the notification texts read as the key names.
		for (String text : new String[] {DownloadService.DOWNLOAD_TITLE_TRANSLATION, DownloadService.DOWNLOAD_TICKER_TRANSLATION,
				DownloadService.DOWNLOAD_PROBLEM_TICKER_TRANSLATION, DownloadService.CONNECTION_PROBLEM_TRANSLATION, DownloadService.WRITE_PROBLEM_TRANSLATION}) {
			intent.putExtra(text, new Translation(Collections.singletonMap("EN", text)));
		}
		// create and startCommand only queue the work on the service's looper; nothing is fetched
		// until that looper is idled.
		final DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		// Copies every extra of the start intent and adds action_type 1; it is delivered with
		// startId 2.
		final Intent cancel = new Intent(intent).putExtra("action_type", 1);
		onServersList = cancelMeanwhile ? () -> service.onStartCommand(cancel, 0, 2) : null;
		// The looper is read reflectively and idled on the test thread, so the list request, the
		// zip fetch and any cancel all finish before download returns.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	@Test
	public void serversFallBackToTheDefaultListAndPastAStalledServer() throws Exception {
		startServer();
		// servers.txt now answers 404, so the service falls back to its default list, which must
		// still reach this server for perro.zip to appear.
		serversList = null;
		download(false);
		assertTrue(new File(context.getFilesDir(), "2/perro.zip").isFile());

		// Two entries with a blank line between: the first one's zip is stalled, the second serves
		// it, hence 2 requests.
		serversList = "http://localhost:8765/sounds/\n\nhttp://localhost:8765/sounds\n";
		zipRequests.set(0);
		stallFirstZip = true;
		// Deleted so only the second download can make the file exist again.
		new File(context.getFilesDir(), "2/perro.zip").delete();
		download(false);
		assertEquals(2, zipRequests.get());
		assertTrue(new File(context.getFilesDir(), "2/perro.zip").isFile());
	}

	/** A cancel while the server list can't be had ends the run quietly, before any pack is asked for. */
	@Test
	public void cancelWhileTheServerListFailsEndsTheRun() throws Exception {
		startServer();
		serversList = null;
		download(true);
		assertEquals(0, zipRequests.get());
		assertTrue(shadowOf(context.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void packsAreListedWithTheirCsvSizesUntilTheirUnpackedFilesAddUp() throws Exception {
		MainActivity activity = new AppDriver().activity();
		// Map equality ignores order; LinkedHashMap only keeps failure messages in pack order.
		Map<String, Integer> all = new LinkedHashMap<String, Integer>();
		all.put("1.zip", 34443);
		all.put("2.zip", 34443);
		all.put("3.zip", 34455);
		all.put("4.zip", 34459);
		assertEquals(all, activity.getZipsToDownload());

		File dir = WordsSoundManager.getZippedSoundsDir(activity, 3);
		// Unpacking 3.zip by hand into its sounds directory makes its files add up, so it leaves
		// the list.
		new ZipFile(new File(SERVED, "sounds/3.zip")).extractAll(dir.getPath());
		all.remove("3.zip");
		assertEquals(all, activity.getZipsToDownload());

		// With one file gone the sizes no longer add up and 3.zip is listed again.
		dir.listFiles()[0].delete();
		all.put("3.zip", 34455);
		assertEquals(all, activity.getZipsToDownload());
		assertTrue(activity.isResourcesDownloadingNeeded());
	}
}
