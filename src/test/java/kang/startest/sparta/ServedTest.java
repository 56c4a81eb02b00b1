/*
 * Gives each test a fresh temporary folder served over HTTP, resets D's static addresses and
 * values to it with storage mounted, and stops the server afterwards; helpers put served files,
 * locate what the app stored under bloodschool, and count open descriptors to catch leaks.
 */
package kang.startest.sparta;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs a test against the content server stand-in, serving what the test puts, storage mounted. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedTest {
	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	protected ContentServer server;

	@Before
	public void serve() throws IOException {
		server = new ContentServer(site.getRoot());
		D.channelUrl = server.url() + "channel.xml";
		D.rootUrl = server.url();
		// A separate 2/ prefix lets a test tell urls built from rootUrl2 apart from those built
		// from rootUrl.
		D.rootUrl2 = server.url() + "2/";
		D.channelId = "sparta";
		D.content = "1";
		D.scorewall = "0";
		D.dateOff = 3;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop();
	}

	protected void put(String name, String text) throws IOException {
		File file = new File(site.getRoot(), name);
		// Creates folders for names such as c1/1.png.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static File stored(String name) {
		return new File(Environment.getExternalStorageDirectory(), "bloodschool/" + name);
	}

	/** Counts this process's open descriptors whose target starts with the given text. */
	protected static int open(String target) throws IOException {
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				count += Files.readSymbolicLink(fd.toPath()).toString().startsWith(target) ? 1 : 0;
			} catch (NoSuchFileException closed) {
			}
		}
		return count;
	}

	/** Open sockets, once the server has closed its ends of the connections that the app closed. */
	protected static int socketsAfterClose(int before) throws Exception {
		// The server closes its ends asynchronously, so this polls up to 100 times 20 ms, about
		// two seconds, before counting.
		for (int i = 0; i < 100 && open("socket:") > before; i++) {
			Thread.sleep(20);
		}
		return open("socket:");
	}
}
