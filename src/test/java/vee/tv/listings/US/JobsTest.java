package vee.tv.listings.US;

import static org.junit.Assert.assertEquals;
import static vee.tv.listings.US.ErrorPathsTest.settle;

import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.ListingsServer;
import vee.tv.listings.US.back.SetterGetter;

/** One test a job, against the stand-in listings server and image search. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ListingsServer.start(ListingsServer.ROOT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void forgetChannels() {
		SetterGetter.setmArray(null);
	}

	static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void channelListShowsDownloadedChannels() throws Exception {
		ListView list = Robolectric.setupActivity(Splash.class).findViewById(android.R.id.list);
		settle(() -> list.getAdapter() != null);

		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Bayside One", text(list, 0, R.id.splash_list_txt));
		assertEquals("Metro & Valley", text(list, 1, R.id.splash_list_txt));
	}
}
