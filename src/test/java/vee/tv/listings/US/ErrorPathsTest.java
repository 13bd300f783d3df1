/*
 * Tests what the app does when a download fails or returns unusable data: the toast and Retry?
 * dialog, retrying, finishing, and later downloads still working. Servers bind loopback port 80,
 * so each test that starts one stops it in finally, which frees the port for the next test. The
 * channel array held in SetterGetter is cleared first, so one test's channels cannot spare the
 * next test its download. The settle, list and home helpers come from JobsTest.
 */
package vee.tv.listings.US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vee.tv.listings.US.JobsTest.home;
import static vee.tv.listings.US.JobsTest.list;
import static vee.tv.listings.US.JobsTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ListingsServer;
import vee.tv.listings.US.back.GetDataURL;
import vee.tv.listings.US.back.Parser;
import vee.tv.listings.US.back.SetterGetter;

/** The failures the jobs check for. No server runs unless a test starts one. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {
	/**
	 * Base URL of the per-channel schedule files; chaineN.json is appended to it.
	 */
	static final String SCHEDULES = "http://tvlistings.example/dok/TV/pays/usa/json/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void forgetChannels() {
		// Splash shows a held array without downloading, as the bookmarks test relies on; null
		// makes it download.
		SetterGetter.setmArray(null);
	}

	/** Waits for the toast and the Retry? dialog of the given failed try. */
	static AlertDialog retry(Activity activity, int tries) throws InterruptedException {
		// Each failure adds one toast, so tries is the number of failed attempts so far. If settle
		// gives up after about 20 s, the assertions report the miss.
		settle(() -> ShadowToast.shownToastCount() == tries);
		assertEquals(tries, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
		// Taken after the toast of this try has appeared, so this is the dialog of this try.
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Retry?", shadowOf(retry).getMessage());
		return retry;
	}

	@Test
	public void channelListDownloadFailsThenRetryYesDownloadsAgainAndNoFinishes() throws Exception {
		Splash splash = Robolectric.setupActivity(Splash.class);
		// Yes downloads again; with no server that fails too and gives the second toast.
		retry(splash, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// No finishes Splash, which settle waits for.
		retry(splash, 2).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(splash::isFinishing);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void malformedListingsGiveNullAndTheFailurePath() throws Exception {
		// Both a document cut short and one lacking the channels key give null rather than
		// throwing.
		assertNull(Parser.getChannels("{\"channels\":"));
		assertNull(Parser.getChannels("{\"chaine0\":[]}"));

		// The channel list and channel 0's schedule both answer with HTML, so the HTTP request
		// succeeds but parsing fails.
		for (String name : new String[] {"list/list.json", "json/chaine0.json"}) {
			Path file = folder.getRoot().toPath().resolve("dok/TV/pays/usa/" + name);
			Files.createDirectories(file.getParent());
			Files.writeString(file, "<html>moved</html>");
		}
		HttpServer server = ListingsServer.start(folder.getRoot().toString());
		try {
			retry(Robolectric.setupActivity(Splash.class), 1);
			// Toasts are counted across the test, so Splash's failure is try 1 and Home's is try
			// 2.
			retry(home(0), 2);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noBookmarksToastsAndReturnsToTheHeldChannelList() throws Exception {
		// Two held channels, so Splash lists them with no server running.
		SetterGetter.setmArray(new JSONArray("[\"One\",\"Two\"]"));
		Splash splash = Robolectric.setupActivity(Splash.class);
		assertEquals(2, list(splash).getAdapter().getCount());

		// No bookmark exists yet, so the bookmarks screen toasts. The list still holding 2 rows
		// shows that the channel list came back.
		splash.navigateTo(1);
		settle(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("No Bookmarks to display, please select one.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(splash).getAdapter().getCount());
	}

	@Test
	public void scheduleDownloadFailsThenRetryAndLaterDownloadsStillWork() throws Exception {
		HttpServer server = ListingsServer.start(ListingsServer.ROOT);
		try {
			// No schedule is served for channel 9, so the download fails. Yes fails again, giving
			// toast 2, and channel 0 must still load its 3 programmes afterwards.
			Home missing = home(9);
			retry(missing, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			retry(missing, 2);

			assertEquals(3, list(home(0)).getAdapter().getCount());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void answerWithAnUnreadableBodyLeavesLaterDownloadsWorking() throws Exception {
		// A bare server on the port the app's hosts reach. Under /bad it declares an unknown
		// charset, so get gives null, and the /good request that follows must still return its
		// body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> {
			boolean bad = exchange.getRequestURI().getPath().startsWith("/bad");
			exchange.getResponseHeaders().set("Content-Type", "application/json" + (bad ? "; charset=x-none" : ""));
			// The length 2 matches the two bytes of "{}".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		try {
			assertNull(GetDataURL.get("http://tvlistings.example/bad"));
			assertEquals("{}", GetDataURL.get("http://tvlistings.example/good"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadsAtTheSameTimeEachGetTheirOwnBody() throws Exception {
		HttpServer server = ListingsServer.start(ListingsServer.ROOT);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			// Twenty rounds of two parallel downloads; any mixing of bodies between the concurrent
			// calls shows as a wrong prefix. String.valueOf turns a null result into "null", which
			// fails the assertion instead of throwing.
			for (int round = 0; round < 20; round++) {
				Future<String> zero = pool.submit(() -> GetDataURL.get(SCHEDULES + "chaine0.json"));
				Future<String> one = pool.submit(() -> GetDataURL.get(SCHEDULES + "chaine1.json"));
				assertTrue(String.valueOf(zero.get()).startsWith("{\"chaine0\""));
				assertTrue(String.valueOf(one.get()).startsWith("{\"chaine1\""));
			}
		} finally {
			pool.shutdown();
			server.stop(0);
		}
	}

	@Test
	public void imageSearchDownloadFailsThenToastAndDetailsClose() throws Exception {
		// The extras carry the time and title. With no server, the image search fails, and
		// FullDetails toasts and finishes.
		Intent intent = new Intent().putExtra("TIME", "08:00").putExtra("PROGRAMME", "Sports Desk");
		FullDetails details = Robolectric.buildActivity(FullDetails.class, intent).setup().get();
		settle(details::isFinishing);

		assertTrue(details.isFinishing());
		// showedToast matches any toast shown so far, not only the latest.
		assertTrue(ShadowToast.showedToast(details.getString(R.string.check_internet_connection)));
	}
}
