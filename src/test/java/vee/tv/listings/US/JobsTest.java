/*
 * Tests each job of the app end to end against ListingsServer serving stubs/www on port 80, one
 * server for the whole class: the channel list, bookmark toggling in prefs and database, the
 * bookmarks screen, a schedule across rotation, programme details with a searched image, and the
 * ad banner. Downloads run on other threads and post to the main looper, which Robolectric runs
 * only on request, so the static helpers wait with settle. row builds row views straight from
 * adapters, and tap returns the intent a click started. ErrorPathsTest reuses these helpers. Home
 * and FullDetails are built from the intents that taps produce.
 */
package vee.tv.listings.US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.ListingsServer;
import vee.tv.listings.US.back.SetterGetter;
import vee.tv.listings.US.storage.DataBaseAdapter;
import vee.tv.listings.US.storage.GlobalSharedPrefs;

/** One test a job, through Splash as the app starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
	/**
	 * Started once for the class, because a second bind of port 80 while it runs would fail.
	 */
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
		// Cleared so each test's Splash downloads the channel list instead of reusing one left by
		// an earlier test.
		SetterGetter.setmArray(null);
	}

	/** Runs the main looper until done holds, while AsyncTasks work on their own threads. */
	static void settle(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of an idle plus a 50 ms sleep that gives background threads real time,
		// about 20 s in all. If done never holds, settle simply returns and the caller's
		// assertions fail.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle after done holds, so callbacks posted together with the result also run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(Activity activity) throws InterruptedException {
		// Waits until the list has an adapter, which means its data has arrived; the view with
		// this id must be a ListView, and it must exist.
		settle(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
		return activity.findViewById(android.R.id.list);
	}

	static View row(ListView list, int position) {
		// Builds a fresh row with no recycled view, so it works for rows off screen and reflects
		// current data. It is not the view the list itself shows.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		// Trimmed because stored names can carry trailing spaces, as "Summit Sports " in the
		// bookmark table shows.
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	static Home home(int channel) {
		// POSITION is the channel's index in the channel list; setup runs the activity through
		// create, start, resume and visible.
		return Robolectric.buildActivity(Home.class, new Intent().putExtra("POSITION", channel)).setup().get();
	}

	static Intent tap(ListView list, int position) {
		// The position also serves as the row id. The click only records the started intent, which
		// is returned here or is null, and callers build the activity themselves.
		list.performItemClick(row(list, position), position, position);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void channelListShowsDownloadedChannels() throws Exception {
		ListView list = list(Robolectric.setupActivity(Splash.class));

		// stubs/www lists five channels.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Bayside One", text(row(list, 0), R.id.splash_list_txt));
		assertEquals("Metro & Valley", text(row(list, 1), R.id.splash_list_txt));
	}

	@Test
	public void bookmarkIconTogglesPrefsAndTable() throws Exception {
		Splash splash = Robolectric.setupActivity(Splash.class);
		ListView list = list(splash);
		GlobalSharedPrefs prefs = new GlobalSharedPrefs(splash);
		DataBaseAdapter db = new DataBaseAdapter(splash);

		// Bookmarking row 3 sets pref "3" and adds a table row holding the position as text in
		// column 1 and the untrimmed name in column 2.
		row(list, 3).findViewById(R.id.splash_list_bookmark).performClick();
		assertTrue(prefs.getBookmark("3"));
		Cursor rows = db.open().fetchAllData();
		assertTrue(rows.moveToFirst());
		assertEquals("3", rows.getString(1));
		assertEquals("Summit Sports ", rows.getString(2));
		rows.close();
		db.close();
		// Read again from a newly built row, whose icon the adapter sets from the stored bookmark.
		ImageView icon = row(list, 3).findViewById(R.id.splash_list_bookmark);
		// getCreatedFromResId tells which drawable resource the icon was made from.
		assertEquals(R.drawable.bookmark_selected, shadowOf(icon.getDrawable()).getCreatedFromResId());

		row(list, 3).findViewById(R.id.splash_list_bookmark).performClick();
		assertFalse(prefs.getBookmark("3"));
		rows = db.open().fetchAllData();
		assertEquals(0, rows.getCount());
		rows.close();
		db.close();
		icon = row(list, 3).findViewById(R.id.splash_list_bookmark);
		assertEquals(R.drawable.bookmark_normal, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bookmarksScreenListsByNameAndOpensTheChannel() throws Exception {
		Splash splash = Robolectric.setupActivity(Splash.class);
		ListView channels = list(splash);
		// Bookmarked as 3 and then 1, yet listed by name, so Metro & Valley comes first.
		row(channels, 3).findViewById(R.id.splash_list_bookmark).performClick();
		row(channels, 1).findViewById(R.id.splash_list_bookmark).performClick();

		splash.navigateTo(1);
		// Waits for the transaction to install a new list; list(splash) alone would return the old
		// list, whose adapter is already set.
		settle(() -> splash.findViewById(android.R.id.list) != channels);
		ListView bookmarks = list(splash);

		assertEquals(2, bookmarks.getAdapter().getCount());
		assertEquals("Metro & Valley", text(row(bookmarks, 0), R.id.book_list_txt));
		assertEquals("Summit Sports", text(row(bookmarks, 1), R.id.book_list_txt));
		Intent home = tap(bookmarks, 1);
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		// The intent carries the channel's position 3, not bookmark row 1.
		assertEquals(3, home.getIntExtra("POSITION", -1));
	}

	@Test
	public void scheduleShowsProgrammesAndSurvivesRotationWithoutDownload() throws Exception {
		ListView channels = list(Robolectric.setupActivity(Splash.class));
		Intent intent = tap(channels, 3);
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class, intent).setup();
		ListView list = list(controller.get());

		assertEquals("Summit Sports", controller.get().getTitle());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("08:00", text(row(list, 0), R.id.home_time));
		assertEquals("Sports Desk", text(row(list, 0), R.id.home_nom));

		// The dialog shown for the download. After recreate the same instance must still be the
		// latest, so the recreated Home reuses the loaded schedule without downloading again.
		Dialog loading = ShadowDialog.getLatestDialog();
		controller.recreate();
		assertSame("no new download", loading, ShadowDialog.getLatestDialog());
		// Read without waiting, since no download happens after recreate.
		ListView again = controller.get().findViewById(android.R.id.list);
		assertEquals("College Football", text(row(again, 1), R.id.home_nom));
	}

	@Test
	public void programmeDetailsShowTimeTitleAndSearchedImage() throws Exception {
		Intent intent = tap(list(home(3)), 0);
		FullDetails details = Robolectric.buildActivity(FullDetails.class, intent).setup().get();
		ImageView image = details.findViewById(R.id.detail_img);
		// Waits for both the image search and the image download to finish.
		settle(() -> UrlImageViewHelper.getPendingDownloads() == 0 && image.getDrawable() != null);

		assertEquals("08:00", ((TextView) details.findViewById(R.id.detail_time)).getText().toString());
		assertEquals("Sports Desk", ((TextView) details.findViewById(R.id.detail_nom)).getText().toString());
		// stubs/www/images/sports.png is solid green
		assertEquals(0xFF2E7D32, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void adBannerShowsOnceLoaded() {
		// After create only, the banner is GONE. The onAdLoaded call that loadAd posts runs on the
		// idle after visible, and the banner is then shown.
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).create();
		View ad = controller.get().findViewById(R.id.adView);
		assertEquals(View.GONE, ad.getVisibility());

		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
	}
}
