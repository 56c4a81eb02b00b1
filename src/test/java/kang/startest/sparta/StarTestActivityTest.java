/*
 * Runs StarTestActivity end to end against served files: start serves a channel entry and n
 * categories with an icon and two pictures each, builds the activity and waits for its first list
 * or toast; tap clicks a row and waits for the next. The tests cover the channel values, rows and
 * icons, the icon limit, picture lists, toasts for missing or empty pictures and unmounted
 * storage, and leftover sockets.
 */
package kang.startest.sparta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StarTestActivityTest extends ServedTest {

	/** A channel file, and content.xml with categories c0.. whose icons and two pictures are served. */
	private StarTestActivity start(int categories) throws Exception {
		// The entry is named sparta like D.channelId, so its content 2 and scorewall 7 end up in
		// D.
		put("channel.xml", "<c><channel name=\"sparta\" content=\"2\" scorewall=\"7\" /></c>");
		StringBuilder content = new StringBuilder("<content nextupdate=\"1\">");
		for (int i = 0; i < categories; i++) {
			content.append("<cat name=\"c" + i + "\" icon=\"c" + i + ".png\" path=\"c" + i + "/\">"
					+ "<case path=\"1.png\" /><case path=\"2.png\" /></cat>");
			put("c" + i + ".png", "icon");
			put("c" + i + "/1.png", "picture");
			put("c" + i + "/2.png", "picture");
		}
		put("content.xml", content + "</content>");
		// setup runs onCreate, which starts checkChannel; settle with null returns once any
		// adapter is set or a toast shows.
		StarTestActivity activity = Robolectric.buildActivity(StarTestActivity.class).setup().get();
		StartRun.settle(activity, null);
		return activity;
	}

	private static String text(StarTestActivity activity, int row) {
		ListView rows = activity.getListView();
		return ((TextView) activity.getListAdapter().getView(row, null, rows)
				.findViewById(android.R.id.text1)).getText().toString();
	}

	private static ListAdapter tap(StarTestActivity activity, int row) throws Exception {
		ListAdapter before = activity.getListAdapter();
		// Clears earlier toasts so settle waits for this tap's own adapter or toast.
		ShadowToast.reset();
		activity.getListView().performItemClick(null, row, row);
		StartRun.settle(activity, before);
		return before;
	}

	@Test
	public void startListsCategoriesWithTheirIcons() throws Exception {
		StarTestActivity activity = start(2);
		assertTrue(D.isOnline);
		assertEquals("2", D.content);
		assertEquals("7", D.scorewall);
		assertEquals(2, activity.getListAdapter().getCount());
		assertEquals("c1", text(activity, 1));
		assertTrue(stored("c1.png").exists());
		ImageView icon = activity.getListAdapter().getView(1, null, activity.getListView())
				.findViewById(android.R.id.icon);
		assertNotNull(icon.getDrawable());
	}

	@Test
	public void startFetchesAtMostDateOffPlusFiveIcons() throws Exception {
		D.dateOff = 0;
		// With dateOff 0 the limit is 0 + 5: all six rows are listed, c0 to c4 have their icons
		// stored, c5 does not.
		StarTestActivity activity = start(6);
		assertEquals(6, activity.getListAdapter().getCount());
		assertTrue(stored("c4.png").exists());
		assertFalse(stored("c5.png").exists());
	}

	@Test
	public void tapDownloadsAndListsTheCategorysPictures() throws Exception {
		StarTestActivity activity = start(2);
		tap(activity, 1);
		assertEquals(2, activity.getListAdapter().getCount());
		// Row 1 of category c1 is 2.png, whose row text is its stored path.
		assertEquals(stored("c1/2.png").getPath(), text(activity, 1));
		assertTrue(stored("c1/2.png").exists());
	}

	@Test
	public void missingPictureShowsItsToastAndListsNothing() throws Exception {
		StarTestActivity activity = start(2);
		// The server answers 404 for the deleted picture, giving the toast and leaving the
		// category adapter in place.
		site.getRoot().toPath().resolve("c1/2.png").toFile().delete();
		ListAdapter before = tap(activity, 1);
		assertEquals("某图片更新出错", ShadowToast.getTextOfLatestToast());
		assertSame(before, activity.getListAdapter());
	}

	@Test
	public void emptyPictureShowsItsToastThenThePictures() throws Exception {
		StarTestActivity activity = start(2);
		// An empty file is served with no body; the picture is not stored, yet the list of two
		// pictures still shows.
		put("c1/2.png", "");
		tap(activity, 1);
		assertEquals("某图片更新出错", ShadowToast.getTextOfLatestToast());
		assertEquals(2, activity.getListAdapter().getCount());
		assertFalse(stored("c1/2.png").exists());
	}

	@Test
	public void unmountedStorageShowsItsToastAndNoList() throws Exception {
		// Unmounted before start, so the app shows the 258 toast and never sets a list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		StarTestActivity activity = start(2);
		assertEquals("请检查SDCard", ShadowToast.getTextOfLatestToast());
		assertNull(activity.getListAdapter());
	}

	@Test
	public void tapOnUnmountedStorageShowsItsToastAndKeepsNoConnection() throws Exception {
		StarTestActivity activity = start(2);
		// Counted after startup has settled, so only connections opened by the tap can raise the
		// count.
		int sockets = open("socket:");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(activity, 1);
		assertEquals("请检查SDCard", ShadowToast.getTextOfLatestToast());
		assertTrue(socketsAfterClose(sockets) <= sockets);
	}
}
