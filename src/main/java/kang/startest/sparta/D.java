/*
 * Static settings shared across the app and reset by tests; channelConfig and getCatOrCase
 * overwrite some of them, as XMLFromWebTest shows.
 */
package kang.startest.sparta;

/**
 * Settings and state that Tools and XMLFromWeb share. The addresses point at the content server on
 * this machine.
 */
public class D {
	public static String channelUrl = "http://localhost:8080/channel.xml";
	public static String channelId = "sparta";
	public static String rootUrl = "http://localhost:8080/";
	public static String rootUrl2 = "http://localhost:8080/";
	/**
	 * At "0", getCatOrCase builds urls from rootUrl2 instead of rootUrl.
	 */
	public static String content = "1";
	public static String scorewall = "0";
	public static String nextupdate = null;
	public static int dateOff = 3;
	public static boolean isOnline = false;
}
