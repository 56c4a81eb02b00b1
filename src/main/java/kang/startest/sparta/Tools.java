/*
 * Runs the app's network work on background threads while a ProgressDialog is shown, and reports
 * back through sendMessage. checkChannel hands off to XMLFromWeb.channelConfig. downloadCatIcon
 * and downloadPic fetch each entry's "urlpath" by HTTP POST into the external-storage folder
 * "bloodschool". They skip files that already exist and any target that isWithin places outside
 * that folder. Workers end by sending flag 256 and cancelling their dialog, but downloadPic's
 * early returns send 259 instead.
 */
package kang.startest.sparta;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Tools {
	private Context context = null;
	private int activityId = 0;

	public Tools(Context ctx, int activityid) {
		context = ctx;
		activityId = activityid;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The appended
	 * separator stops a sibling such as "bloodschoolX" from matching, and makes a target equal to
	 * base return false. Example: base /s/bloodschool and target /s/bloodschool/a.png give the
	 * prefix "/s/bloodschool/" and true. An IOException while resolving counts as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only activityId 100 has a receiver, StarTestActivity.progressHandler; for any other id the
	 * message is built and dropped.
	 */
	private void sendMessage(int flag, String info) {
		Message m = new Message();
		m.what = flag;
		m.obj = info;
		switch (activityId) {
		case 100:
			StarTestActivity.progressHandler.sendMessage(m);
			break;
		default:
			break;
		}
	}

	public void checkChannel() {
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setTitle("提示");
		pd.setMessage("更新数据，请稍等几秒……");
		pd.setIndeterminate(false);
		pd.setCancelable(true);
		pd.setIcon(R.drawable.icon);
		pd.show();
		// channelConfig does blocking HTTP, so it runs off the caller's thread. It catches its own
		// failures, so 256 is sent either way.
		new Thread(new Runnable() {
			public void run() {

				XMLFromWeb xfw = new XMLFromWeb();
				xfw.channelConfig();
				sendMessage(256, "");
				pd.cancel();
			}
		}).start();
	}

	public void downloadCatIcon(final List<Map<String, Object>> files) {
		final ProgressDialog pd = new ProgressDialog(context);
		int count;
		// Caps the batch at D.dateOff + 5 entries. With 10 entries and D.dateOff 2, count is 7;
		// with 3 entries it stays 3. The dialog's max uses the same count.
		if (files.size() < (D.dateOff + 5)) {
			count = files.size();
		} else {
			count = D.dateOff + 5;
		}

		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle("稍安勿躁");
		pd.setMessage("写入数据中…");
		pd.setIndeterminate(false);
		pd.setCancelable(true);
		pd.setIcon(R.drawable.icon);
		pd.setMax(count);
		pd.setProgress(0);
		pd.show();

		new Thread(new Runnable() {

			private DataOutputStream dos;
			private FileOutputStream fos;

			@Override
			public void run() {
				for (int i = 0; i < count; i++) {
					File sdCardFile = Environment.getExternalStorageDirectory();
					String urlPath = files.get(i).get("urlpath").toString();
					// The name is the URL text after its last separator, which is "/" on Android.
					// A URL ending in "/" gives an empty name, so the target resolves to the
					// folder itself and isWithin rejects it.
					String filename = urlPath.substring(urlPath
							.lastIndexOf(File.separator) + 1);
					String dirPath = sdCardFile.getPath() + File.separator
							+ "bloodschool";

					String filePath = sdCardFile.getPath() + File.separator
							+ "bloodschool" + File.separator + filename;
					File dir = new File(dirPath);
					File file = new File(filePath);
					if (!isWithin(new File(dirPath), file)) {
						continue;
					}
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// setProgress(i + 1) is reached only for entries that were fetched, so the bar
					// jumps over files that already exist.
					if (!file.exists()) {
						try {
							HttpPost request = new HttpPost(urlPath);
							HttpClient httpClient = new DefaultHttpClient();
							httpClient.getParams().setIntParameter(
									"http.socket.timeout",
									5000);
							httpClient.getParams().setIntParameter(
									"http.connection.timeout",
									5000);
							HttpResponse response = httpClient.execute(request);
							// A non-200 status clears D.isOnline and moves on to the next entry;
							// an empty body writes nothing.
							if (response.getStatusLine().getStatusCode() == 200) {
								D.isOnline = true;
								if (Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									byte[] content = EntityUtils
											.toByteArray(response.getEntity());
									if (content.length >= 1) {
										fos = new FileOutputStream(file);
										dos = new DataOutputStream(fos);
										try {
											dos.write(content);
										} finally {
											dos.close();
											fos.close();
										}
									}
								} else {
									// With storage unmounted no later entry can be written, so the
									// loop stops; the code after it still sends 256 and closes the
									// dialog.
									httpClient.getConnectionManager().shutdown();
									sendMessage(258,
											"请检查SDCard");
									break;
								}
							} else {
								D.isOnline = false;
							}
						} catch (ConnectTimeoutException ctex) {
							// A connect timeout ends the whole batch at once, still with the usual
							// 256.
							D.isOnline = false;
							sendMessage(256, "");
							pd.cancel();
							return;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						pd.setProgress(i+1);
					}
				}
				sendMessage(256, "");
				pd.cancel();
			}

		}).start();
	}

	/**
	 * Follows downloadCatIcon but covers every entry, writes into the subfolder dirName and uses
	 * 2000 ms timeouts. A non-200 status or connect timeout aborts with 259 and no 256. An empty
	 * body stops the loop with 259, and the final 256 still follows.
	 */
	public void downloadPic(final String dirName,
			final List<Map<String, Object>> files) {
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle("稍安勿躁");
		pd.setMessage("写入数据中…");
		pd.setIndeterminate(false);
		pd.setCancelable(true);
		pd.setIcon(R.drawable.icon);
		pd.setMax(files.size());
		pd.setProgress(0);
		pd.show();
		new Thread(new Runnable() {
			private DataOutputStream dos;
			private FileOutputStream fos;

			@Override
			public void run() {
				for (int i = 0; i < files.size(); i++) {
					File sdCardFile = Environment.getExternalStorageDirectory();
					String urlPath = files.get(i).get("urlpath").toString();
					String filename = urlPath.substring(urlPath
							.lastIndexOf(File.separator) + 1);
					String dirPath = sdCardFile.getPath() + File.separator
							+ "bloodschool" + File.separator + dirName;
					String filePath = sdCardFile.getPath() + File.separator
							+ "bloodschool" + File.separator + dirName
							+ File.separator + filename;
					File dir = new File(dirPath);
					File file = new File(filePath);
					// The check uses the bloodschool folder, not dirPath, so a nested dirName
					// passes while the resolved file stays under bloodschool.
					File baseDir = new File(sdCardFile.getPath() + File.separator
							+ "bloodschool");
					if (!isWithin(baseDir, file)) {
						continue;
					}
					if (!dir.exists()) {
						dir.mkdirs();
					}
					if (!file.exists()) {
						try {
							HttpPost request = new HttpPost(urlPath);
							HttpClient httpClient = new DefaultHttpClient();

							httpClient.getParams().setIntParameter(
									"http.socket.timeout",
									2000);
							httpClient.getParams().setIntParameter(
									"http.connection.timeout",
									2000);
							HttpResponse response = httpClient.execute(request);
							if (response.getStatusLine().getStatusCode() != 200) {
								D.isOnline = false;
								sendMessage(259, "某图片更新出错");
								pd.cancel();
								return;
							}
							D.isOnline = true;
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								byte[] content = EntityUtils.toByteArray(response
										.getEntity());
								if (content.length == 0) {
									sendMessage(259,
											"某图片更新出错");
									break;
								} else {

									fos = new FileOutputStream(file);
									dos = new DataOutputStream(fos);
									try {
										dos.write(content);
									} finally {
										dos.close();
										fos.close();
									}
								}
							} else {
								httpClient.getConnectionManager().shutdown();
								sendMessage(258, "请检查SDCard");
								break;
							}
						} catch (ConnectTimeoutException ctex) {
							D.isOnline = false;
							sendMessage(259, "某图片更新出错");
							pd.cancel();
							return;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						pd.setProgress(i+1);
					}
				}
				sendMessage(256, "");
				pd.cancel();
			}
		}).start();
	}

}
