/*
 * Drives the start screen through one handler: the first 256 fetches content.xml off the main
 * thread, writeFile's code returns as the next message, 262 parses categories and fetches their
 * icons, later 256s show list, and 258 to 260 show a toast.
 */
package kang.startest.sparta;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/**
 * The start: checks the channel, fetches content.xml, lists its categories with their icons, and
 * on a tap downloads and lists a category's pictures.
 */
public class StarTestActivity extends ListActivity {
	public static Handler progressHandler;
	private Tools tools;
	/** The list that the next 256 shows; null until content.xml is read. */
	private List<Map<String, Object>> list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before Tools is created and checkChannel runs, so any message sent during that
		// call finds a handler.
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 256:
					if (list == null) {
						new Thread(new Runnable() {
							public void run() {
								// writeFile returns a message code rather than throwing: 262 when
								// stored, 259 when not served, 258 with storage unmounted, 260
								// when the write fails, as XMLFromWebTest shows.
								progressHandler.sendEmptyMessage(new XMLFromWeb()
										.writeFile("content.xml", D.rootUrl
												+ "content.xml"));
							}
						}).start();
					} else {
						show();
					}
					break;
				case 262:
					// Once list is set, the next 256 shows it instead of fetching content.xml
					// again.
					list = XMLFromWeb.getCatOrCase("utf-8", null);
					tools.downloadCatIcon(list);
					break;
				case 258:
				case 259:
				case 260:
					String info = (String) msg.obj;
					if (info == null || info.length() == 0) {
						info = msg.what == 258 ? "请检查SDCard"
								: msg.what == 259 ? "更新出错" : "读写出错";
					}
					Toast.makeText(StarTestActivity.this, info, Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
			}
		};
		tools = new Tools(this, 100);
		tools.checkChannel();
	}

	/** Categories show their icon and name, a category's pictures show themselves and their path. */
	private void show() {
		String[] from = { "path", "path" };
		// Only category maps have a name; a picture row shows its stored path as both image and
		// text.
		if (list.isEmpty() || list.get(0).containsKey("name")) {
			from = new String[] { "iconpath", "name" };
		}
		setListAdapter(new SimpleAdapter(this, list,
				android.R.layout.activity_list_item, from, new int[] {
						android.R.id.icon, android.R.id.text1 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Picture rows have no name, so tapping one does nothing.
		Object name = ((Map<?, ?>) l.getItemAtPosition(position)).get("name");
		if (name != null) {
			list = XMLFromWeb.getCatOrCase("utf-8", name.toString());
			tools.downloadPic(name.toString(), list);
		}
	}
}
