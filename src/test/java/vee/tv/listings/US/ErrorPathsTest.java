package vee.tv.listings.US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vee.tv.listings.US.back.SetterGetter;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

	@Before
	public void forgetChannels() {
		SetterGetter.setmArray(null);
	}

	/** Runs the main looper until done holds, while AsyncTasks work on their own threads. */
	static void settle(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void channelListDownloadFailsThenToastAndRetryNoFinishes() throws Exception {
		Splash splash = Robolectric.setupActivity(Splash.class);
		settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(splash.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Retry?", shadowOf(retry).getMessage());
		retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(splash::isFinishing);
		assertTrue(splash.isFinishing());
	}
}
