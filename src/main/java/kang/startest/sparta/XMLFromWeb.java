/*
 * Downloads and parses XML, keeping results in static fields of D. writeFile saves one URL into
 * the external-storage folder "bloodschool" and returns a numeric status. channelConfig posts to
 * D.channelUrl and copies the attributes of the entry matching D.channelId into D. getCatOrCase
 * reads bloodschool/content.xml and builds either the category list or the entries of one
 * category. Requests use 1000 ms timeouts.
 */
package kang.startest.sparta;

import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLFromWeb {

	private List<Map<String, Object>> config;
	private DataOutputStream dos;
	private FileOutputStream fos;

	/** 这段代码的功能是写文件，写到SDCard */
	public int writeFile(String filename, String urlPath) {

		// Returns 262 once the body is written and 258 when storage is unmounted. It returns 259
		// for a null response, a non-200 status or a connect timeout, and 260 for any other
		// IOException.
		try {
			File sdCardFile = Environment.getExternalStorageDirectory();
			String dirPath = sdCardFile.getPath() + File.separator
					+ "bloodschool";
			String filePath = sdCardFile.getPath() + File.separator
					+ "bloodschool" + File.separator + filename;

			File dir = new File(dirPath);
			File file = new File(filePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			HttpPost request = new HttpPost(urlPath);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setIntParameter(
					"http.socket.timeout",
					1000);
			httpClient.getParams().setIntParameter(
					"http.connection.timeout",
					1000);
			HttpResponse response = httpClient.execute(request);
			if (response == null) {
				return  259;
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				D.isOnline = true;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// The file is created before the body is read, so a read failure here leaves
					// an empty or partial file and returns 260.
					fos = new FileOutputStream(file);
					dos = new DataOutputStream(fos);
					try {
						byte[] content = EntityUtils.toByteArray(response
								.getEntity());
						dos.write(content);
					} finally {
						dos.close();
						fos.close();
					}
					return 262;

				} else {
					httpClient.getConnectionManager().shutdown();
					return 258;
				}
			} else {
				D.isOnline = false;
				return 259;
			}
		} catch (ConnectTimeoutException ctex) {
			return 259;
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
		return 260;
	}

	/** 解析渠道配置，读取当前渠道的 content 与 scorewall */
	public void channelConfig() {

		HttpClient httpClient = new DefaultHttpClient();
		try {
			String urlPath = D.channelUrl;
			HttpPost request = new HttpPost(urlPath);
			httpClient.getParams().setIntParameter("http.socket.timeout",
					1000);
			httpClient.getParams().setIntParameter(
					"http.connection.timeout",
					1000);
			HttpResponse response = httpClient.execute(request);
			if (response != null) {
				// A non-200 status clears D.isOnline. If storage is unmounted, the response is not
				// parsed and only D.isOnline changes.
				if (response.getStatusLine().getStatusCode() == 200) {
					D.isOnline = true;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						XmlPullParserFactory factory = XmlPullParserFactory
								.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xml = factory.newPullParser();
						InputStream in = response.getEntity().getContent();
						xml.setInput(in, "utf-8");
						int eventType = xml.next();
						while (true) {
							if (eventType == XmlPullParser.START_TAG) {
								// Depth 2 tags are the root's children. Each one whose name equals
								// D.channelId overwrites D.content and D.scorewall, so among
								// duplicates the last match wins. A missing name gives null, which
								// never matches.
								if (xml.getDepth() == 2) {
									String name = xml.getAttributeValue(null,
											"name");
									if (D.channelId.equals(name)) {
										D.content = xml.getAttributeValue(
												null,
												"content");
										D.scorewall = xml
												.getAttributeValue(
														null,
														"scorewall");
									}
								}
							} else if (eventType == XmlPullParser.END_DOCUMENT) {
								in.close();
								break;
							}
							eventType = xml.next();
						}
					}
				} else {
					D.isOnline = false;
				}
			}
		} catch (ConnectTimeoutException ctex) {
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early return on a connect timeout, so the client's
			// connections are released.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/** "content.xml"的解析，生成分类列表，或指定分类下的条目列表 */
	public static List<Map<String, Object>> getCatOrCase(String encode,
			String catName) {
		Log.i("XMLFromWeb", "getCat BEGIN");
		// Stays true until an entry under catName is found, and decides which list is returned.
		boolean isCat = true;
		String thisCatName = "";
		String thisCatPath = "";
		String rootPath = "";
		List<Map<String, Object>> arrayCat = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> arrayCase = new ArrayList<Map<String, Object>>();
		InputStream in = null;
		try {
			File sdCardFile = Environment.getExternalStorageDirectory();
		
			String filePath = sdCardFile.getPath() + File.separator
					+ "bloodschool" + File.separator
					+ "content.xml";
			File file = new File(filePath);
			if (!file.exists()) {
				return null;
			}
			in = new FileInputStream(file);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xml = factory.newPullParser();
			xml.setInput(in, encode);
			int eventType = xml.next();
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					// The root element sets the URL prefix for the whole document: D.rootUrl2 when
					// D.content is "0", otherwise D.rootUrl. It also stores its nextupdate
					// attribute in D.nextupdate.
					if (xml.getDepth() == 1) {
						if (D.content.equals("0")) {
							rootPath = D.rootUrl2;
						} else {
							rootPath = D.rootUrl;
						}
						D.nextupdate = xml.getAttributeValue(
									null,
									"nextupdate");
					}
					// Every category is collected whatever catName is, and becomes the current one
					// for the depth-3 entries that follow it.
					if (xml.getDepth() == 2) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("icon", xml.getAttributeValue(null, "icon"));
						map.put("iconpath", sdCardFile.getPath()
								+ File.separator + "bloodschool" + File.separator
								+ xml.getAttributeValue(null, "icon"));
						map.put("path", xml.getAttributeValue(null, "path"));
						map.put("name", xml.getAttributeValue(null, "name"));
						map.put("urlpath",
								rootPath
										+ xml.getAttributeValue(null, "icon"));
						arrayCat.add(map);
						thisCatName = xml.getAttributeValue(null, "name");
						thisCatPath = xml.getAttributeValue(null, "path");
					}
					// Example: D.content "1", category name "A" path "a/", entry path "x.jpg" and
					// catName "A" give urlpath D.rootUrl + "a/x.jpg". The local path ends in
					// bloodschool/A/x.jpg, since the local folder uses the category's name while
					// the URL uses its path.
					if (xml.getDepth() == 3 && thisCatName.equals(catName)) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("urlpath",
								rootPath
										+ thisCatPath
										+ xml.getAttributeValue(
												null, "path"));
						map.put("path", sdCardFile.getPath()
								+ File.separator + "bloodschool" + File.separator
								+ thisCatName + File.separator
								+ xml.getAttributeValue(null, "path"));
						arrayCase.add(map);
						isCat = false;
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					in.close();
					break;
				}
				eventType = xml.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If catName matches no category, or that category has no entries, the category list comes
		// back instead of an empty entry list.
		if (isCat) {
			return arrayCat;
		} else {
			return arrayCase;
		}
	}

}
