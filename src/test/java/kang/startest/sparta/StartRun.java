/*
 * Serves stubs/site, runs the activity to its first list and prints each row's text and whether
 * its image is set, plus the latest toast; with the category property set it taps matching rows
 * and prints again. settle is shared with StarTestActivityTest to wait out background downloads.
 */
package kang.startest.sparta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): runs StarTestActivity under Robolectric against the content server
 * stand-in serving stubs/site, and prints what the screen shows; -Dcategory=NAME taps that row.
 * Its name keeps it out of the test run, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

	@Test
	public void run() throws Exception {
		ContentServer server = new ContentServer(new File("stubs/site"));
		D.channelUrl = server.url() + "channel.xml";
		D.rootUrl = server.url();
		// Both roots point at the same folder, whatever D.content the channel file sets.
		D.rootUrl2 = server.url();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StarTestActivity activity = Robolectric.buildActivity(StarTestActivity.class).setup().get();
		settle(activity, null);
		print(activity);
		String category = System.getProperty("category");
		ListView rows = activity.getListView();
		// getItemAtPosition reads the current adapter, so after a tap the picture rows, which have
		// no name, match nothing more.
		for (int i = 0; category != null && i < rows.getCount(); i++) {
			if (category.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("name"))) {
				ListAdapter before = activity.getListAdapter();
				rows.performItemClick(null, i, i);
				settle(activity, before);
				print(activity);
			}
		}
		server.stop();
	}

	/**
	 * Runs the main looper until the list differs from before, or a Toast has shown since the last
	 * ShadowToast.reset(), and no dialog is left showing; ten seconds at most.
	 */
	static void settle(StarTestActivity activity, ListAdapter before) throws InterruptedException {
		// 500 rounds of 20 ms give the ten seconds; running out returns quietly and leaves the
		// checking to the caller.
		for (int i = 0; i < 500; i++) {
			// Runs the messages that background threads posted since the last round.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Adapters compare by identity, and each show() sets a new one, so showing the same
			// rows again still counts as a change.
			if ((activity.getListAdapter() != before || ShadowToast.shownToastCount() > 0)
					&& (dialog == null || !dialog.isShowing())) {
				return;
			}
			Thread.sleep(20);
		}
	}

	private static void print(StarTestActivity activity) {
		ListAdapter list = activity.getListAdapter();
		System.out.println("== " + (list == null ? 0 : list.getCount()) + " rows");
		for (int i = 0; list != null && i < list.getCount(); i++) {
			View row = list.getView(i, null, activity.getListView());
			ImageView image = row.findViewById(android.R.id.icon);
			System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText()
					+ (image.getDrawable() != null ? "  [image set]" : "  [no image]"));
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			// Reset so the next print reports only new toasts.
			ShadowToast.reset();
		}
	}
}
