/*
 * Drives the app as a user would under Robolectric: it opens the launcher activity, then applies
 * each action read from standard input to the top activity and reports the screen after it. The
 * screens deque mirrors the activity back stack. open pushes a new controller after pausing and
 * stopping the one below it, and act pops finished ones and restarts what lies beneath. After
 * every action, settle runs the main looper until downloads end, so show sees the final state:
 * print and texts write the visible texts, and show saves a numbered PNG. Reading stops at end of
 * input or once no activity is left.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vee.tv.listings.US.R;

/**
 * The example that ./run starts: Robolectric is the phone. It launches the manifest's launcher
 * activity and reads the user's actions from standard input, one a line: tap N (row N of the list),
 * bookmark N (row N's bookmark icon), menu N (the options menu's item N), back, rotate, yes, no (the
 * open dialog's buttons). After each it prints what the screen shows and saves target/screen-NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	/**
	 * Controllers of the open activities, top first, since push, peek and pop all work at the
	 * head; an empty deque means the app has finished.
	 */
	final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	/**
	 * shots numbers the output blocks and screenshot files; toasts is the toast count already
	 * reported, so each toast is printed once.
	 */
	int shots, toasts;

	@Test
	public void use() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent names the manifest's launcher component, which open turns into a
		// class.
		open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		show("start");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Screens is checked before reading, so no more input is consumed once the last activity
		// has finished.
		for (String line; !screens.isEmpty() && (line = in.readLine()) != null;) {
			// For example "  tap   2 " becomes ["tap", "2"]; a blank line becomes [""], which is
			// skipped below.
			String[] action = line.trim().split("\\s+");
			if (action[0].isEmpty())
				continue;
			// An action with no number gets 0, so a bare "menu" clicks item 0; a non-numeric
			// argument throws NumberFormatException and ends the run.
			act(action[0], action.length > 1 ? Integer.parseInt(action[1]) : 0);
			show(line.trim());
		}
	}

	Activity top() {
		return screens.peek().get();
	}

	void open(Intent intent) throws Exception {
		if (!screens.isEmpty())
			screens.peek().pause().stop();
		// The intent must name an explicit component, because its class name is loaded by
		// reflection and then started with setup, which runs create, start, resume and visible.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.push(Robolectric.buildActivity(type, intent).setup());
		settle();
	}

	void act(String action, int n) throws Exception {
		ListView list = top().findViewById(android.R.id.list);
		// getChildAt counts only the visible children, so the first visible position is
		// subtracted: with rows from 4 shown, "tap 6" takes child 2. Without a list, row is null,
		// and tap or bookmark then throw.
		View row = list == null ? null : list.getChildAt(n - list.getFirstVisiblePosition());
		// yes and no press the buttons of the most recently created dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		switch (action) {
		case "tap" -> list.performItemClick(row, n, n);
		case "bookmark" -> row.findViewById(R.id.splash_list_bookmark).performClick();
		case "menu" -> shadowOf(top()).clickMenuItem(n);
		case "back" -> top().onBackPressed();
		case "rotate" -> {
			boolean land = top().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// The "+" adds the opposite orientation to the current qualifiers; configurationChange
			// then applies it to the top activity, and visible attaches the window again.
			RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
			screens.peek().configurationChange().visible();
		}
		case "yes" -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		case "no" -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		default -> System.out.println("unknown action: " + action);
		}
		// Settling first lets tasks finish and post their startActivity calls before the
		// started-intent queue is read.
		settle();
		// getNextStartedActivity removes what it returns, so each started intent is opened once,
		// in order.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			open(next);
		// Loops because the activity revealed under a finished one may itself be finishing; the
		// teardown and the restart follow the lifecycle order.
		while (!screens.isEmpty() && top().isFinishing()) {
			screens.pop().pause().stop().destroy();
			if (!screens.isEmpty())
				screens.peek().restart().resume();
			settle();
		}
	}

	/** Runs the main looper until no download is under way: no progress dialog, no image loading. */
	static void settle() throws InterruptedException {
		// At most 600 rounds. Each advances the looper clock by 50 ms and sleeps 50 ms of real
		// time so background download threads can progress, which is about 30 s in all. If time
		// runs out, the method still returns.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Stops once no progress dialog is showing and the image helper has no pending
			// downloads. The check runs after one idle step, so work posted by the action has
			// already started.
			if (!(dialog instanceof ProgressDialog && dialog.isShowing()) && UrlImageViewHelper.getPendingDownloads() == 0)
				break;
			Thread.sleep(50);
		}
		// A last 500 ms of looper time runs delayed callbacks that the finished downloads posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	void show(String action) throws Exception {
		shots++;
		System.out.println("== " + shots + ". " + action);
		if (screens.isEmpty()) {
			System.out.println("no activity left");
			return;
		}
		View decor = top().getWindow().getDecorView();
		System.out.println("screen: " + top().getClass().getSimpleName() + ", title: " + top().getTitle());
		print(decor, "  ");
		// shownToastCount is cumulative, so only a count above the last one seen means a new
		// toast.
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts; a progress dialog is neither printed nor drawn.
		boolean open = dialog instanceof AlertDialog && dialog.isShowing();
		if (open)
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());

		// The bitmap has the decor's laid-out size; createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		if (open) {
			View box = dialog.getWindow().getDecorView();
			// The dialog has its own window, which decor.draw leaves out. So the screen is dimmed
			// and the dialog's decor is drawn centred: a 1080 px screen and a 900 px box give a 90
			// px offset.
			canvas.drawColor(0x99000000);
			canvas.translate((decor.getWidth() - box.getWidth()) / 2f, (decor.getHeight() - box.getHeight()) / 2f);
			box.draw(canvas);
		}
		// %02d gives screen-01.png up to screen-99.png, then three digits. The target directory
		// must already exist, or FileOutputStream throws.
		String file = String.format("target/screen-%02d.png", shots);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	/** Prints the shown texts, one line for each row of a list. */
	static void print(View view, String indent) {
		// isShown is false if this view or any ancestor is not visible, so hidden subtrees print
		// nothing.
		if (!view.isShown())
			return;
		// ListView is tested before ViewGroup, which it also is, so each visible row prints as one
		// line under its adapter position instead of being walked child by child.
		if (view instanceof ListView list) {
			for (int i = 0; i < list.getChildCount(); i++)
				System.out.println(indent + "row " + (list.getFirstVisiblePosition() + i) + ": " + texts(list.getChildAt(i)));
		} else if (view instanceof TextView text && text.getText().length() > 0) {
			System.out.println(indent + text.getText());
		} else if (view instanceof ImageView image && image.getId() != View.NO_ID && image.getDrawable() != null) {
			System.out.println(indent + "[image " + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() + "]");
		} else if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent);
		}
	}

	static String texts(View view) {
		// A TextView gives its text even when that is empty.
		if (view instanceof TextView text)
			return text.getText().toString();
		StringBuilder all = new StringBuilder();
		// The instanceof in the loop condition makes a view that is neither text nor group give
		// "". Only a non-empty text after earlier text gets " | ", so children "08:00", "" and
		// "News" give "08:00 | News".
		for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
			String text = texts(group.getChildAt(i));
			all.append(all.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
		}
		return all.toString();
	}
}
