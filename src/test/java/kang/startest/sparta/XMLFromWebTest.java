/*
 * Tests XMLFromWeb against served files: channelConfig takes the entry for D.channelId, writeFile
 * stores a body or returns why not, getCatOrCase turns the stored content.xml into category or
 * item maps, and failed reads and writes close their files and sockets.
 */
package kang.startest.sparta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class XMLFromWebTest extends ServedTest {

	@Test
	public void channelConfigTakesThisChannelsEntry() throws Exception {
		put("channel.xml", "<channels><channel name=\"sparta\" content=\"0\" scorewall=\"1\" />"
				+ "<channel name=\"other\" content=\"5\" scorewall=\"6\" /></channels>");
		// Only the entry named sparta counts; the other's 5 and 6 are ignored.
		new XMLFromWeb().channelConfig();
		assertTrue(D.isOnline);
		assertEquals("0", D.content);
		assertEquals("1", D.scorewall);

		D.channelUrl = server.url() + "none.xml";
		// The missing file is a 404: the app goes offline but keeps the last content and
		// scorewall.
		new XMLFromWeb().channelConfig();
		assertFalse(D.isOnline);
		assertEquals("0", D.content);
		assertEquals("1", D.scorewall);
	}

	@Test
	public void writeFileStoresTheBodyOrSaysWhy() throws Exception {
		put("a.txt", "abc");
		XMLFromWeb xfw = new XMLFromWeb();
		assertEquals(262, xfw.writeFile("a.txt", server.url() + "a.txt"));
		assertEquals("abc", new String(Files.readAllBytes(stored("a.txt").toPath())));
		// b.txt is not served, so the 404 gives 259.
		assertEquals(259, xfw.writeFile("b.txt", server.url() + "b.txt"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(258, xfw.writeFile("a.txt", server.url() + "a.txt"));
	}

	@Test
	public void getCatOrCaseReadsCategoriesAndItems() throws Exception {
		// Null before any content.xml is stored.
		assertNull(XMLFromWeb.getCatOrCase("utf-8", null));
		put("content.xml", "<content nextupdate=\"7\">"
				+ "<cat name=\"甲\" icon=\"a.png\" path=\"a/\"><case path=\"1.png\" /><case path=\"2.png\" /></cat>"
				+ "<cat name=\"乙\" icon=\"b.png\" path=\"b/\"><case path=\"3.png\" /><case path=\"4.png\" /></cat>"
				+ "</content>");
		new XMLFromWeb().writeFile("content.xml", server.url() + "content.xml");

		List<Map<String, Object>> cats = XMLFromWeb.getCatOrCase("utf-8", null);
		assertEquals("7", D.nextupdate);
		assertEquals(2, cats.size());
		assertEquals("乙", cats.get(1).get("name"));
		assertEquals(stored("b.png").getPath(), cats.get(1).get("iconpath"));
		// The icon is stored by its name under bloodschool and fetched from rootUrl, since
		// D.content is 1.
		assertEquals(D.rootUrl + "b.png", cats.get(1).get("urlpath"));

		List<Map<String, Object>> items = XMLFromWeb.getCatOrCase("utf-8", "乙");
		assertEquals(2, items.size());
		assertEquals(D.rootUrl + "b/4.png", items.get(1).get("urlpath"));
		// Items are stored under the category's name, 乙, but fetched under its path, b/.
		assertEquals(stored("乙/4.png").getPath(), items.get(1).get("path"));

		D.content = "0";
		// With content 0 the same icon is fetched from rootUrl2, which ServedTest sets to the
		// server url plus 2/.
		assertEquals(D.rootUrl2 + "a.png", XMLFromWeb.getCatOrCase("utf-8", null).get(0).get("urlpath"));
	}

	@Test
	public void failedReadsAndWritesLeaveNothingOpen() throws Exception {
		put("content.xml", "<content><cat name=\"甲\" icon=\"a.png");
		XMLFromWeb xfw = new XMLFromWeb();
		xfw.writeFile("content.xml", server.url() + "content.xml");
		// Truncated XML parses to an empty list, not null.
		assertEquals(0, XMLFromWeb.getCatOrCase("utf-8", null).size());
		// Canonical, since the descriptor links name the resolved path.
		assertEquals(0, open(stored("content.xml").getCanonicalPath()));

		// Full storage: content.xml stands for /dev/full.
		stored("content.xml").delete();
		// Writes to /dev/full fail for lack of space, so writeFile returns 260.
		Files.createSymbolicLink(stored("content.xml").toPath(), new File("/dev/full").toPath());
		assertEquals(260, xfw.writeFile("content.xml", server.url() + "content.xml"));
		assertEquals(0, open("/dev/full"));

		int sockets = open("socket:");
		// A truncated channel file and then unmounted storage are tried too; none of these may
		// leave a socket open.
		put("channel.xml", "<channels><channel name=\"spar");
		xfw.channelConfig();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		xfw.channelConfig();
		assertEquals(258, xfw.writeFile("content.xml", server.url() + "content.xml"));
		assertTrue(socketsAfterClose(sockets) <= sockets);
	}
}
