import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A reader's post is re-encoded for the board, sent to its write script, and shows in the thread.
 * The message is "～①" in MS932, as a reader sends it.
 */
public class PostIT
{
	static final String MACHI = "http://www.machi_.to/tokyo/test/bbs.cgi";
	static final String REFERER = "Referer: http://www.machi_.to/tokyo/test/read.cgi";

	@BeforeClass
	public static void start() throws Exception { Proxy.start(); }

	/** Posts "post～①" to url, then finds it in the thread after name<>mail; returns the reply. */
	static String post(String url, String agent, String form, String cs, String thread, String nameMail,
			String... headers) throws Exception
	{
		// The MESSAGE escapes are "～①" in MS932, and time is a fixed epoch second.
		String r = Proxy.post(url, agent, "submit=%8F%91%82%AB%8D%9E%82%DE&" + form
				+ "&MESSAGE=post%81%60%87%40&time=1149000000", cs, headers);
		String t = Proxy.whole(Proxy.get(thread, Proxy.UA));
		// The thread is read back through the proxy, so a post counts only if it survives the
		// re-encoding both ways.
		assertTrue(t, t.matches("(?s).*\n" + nameMail + "<>[^<]+<> post～① <>\n.*"));
		return r;
	}

	@Test
	public void type1GoesToTheFixedCgiHostWithKeySuffix() throws Exception
	{
		String r = post("http://www.shitaraba.com/game/test/bbs.cgi", Proxy.UA, "FROM=t1&mail=sage&bbs=sg1&key=1000000002",
				"EUC-JP", "http://www.shitaraba.com/game/sg1/dat/1000000002.dat", "t1<>sage");
		assertTrue(r, r.contains("<title>書きこみました</title>"));
	}

	/** The name ends in 髙, which EUC-JP lacks. */
	@Test
	public void type3GoesToTheScriptUnderItsDir() throws Exception
	{
		// %FB%FC is 髙 in MS932, and EUC-JP has no code for it, so the expected name shows it as
		// "?".
		String r = post("http://jbbs.shitaraba.com/anime/test/bbs.cgi", Proxy.UA, "FROM=t3%FB%FC&mail=&bbs=jb3&key=1200000002",
				"EUC-JP", "http://jbbs.shitaraba.com/anime/jb3/dat/1200000002.dat", "t3\\?<>");
		assertTrue(r, r.contains("<title>書きこみました</title>"));
	}

	@Test
	public void type4SendsDirTbAndRefererAndTheReplyComesBackWhole() throws Exception
	{
		// Type 4 write scripts check DIR and this Referer, so the header must pass through with
		// the post.
		String r = post(MACHI, Proxy.UA, "FROM=t4&mail=&bbs=bbs1&key=1001", "MS932",
				"http://www.machi_.to/tokyo/bbs1/dat/1001.dat", "t4<>", REFERER);
		assertEquals("<html><head><title>書きこみました</title></head><body>書きこみが終わりました。</body></html>\n",
				Proxy.whole(r));
	}

	@Test
	public void live2chGetsItsConfirmationPage() throws Exception
	{
		String r = post(MACHI, "Monazilla/1.00 Live2ch/1.19", "FROM=L2&mail=&bbs=bbs1&key=1001", "MS932",
				"http://www.machi_.to/tokyo/bbs1/dat/1001.dat", "L2<>", REFERER);
		assertTrue(r, r.contains("<body>書きこみが終わりました。<br><br>\n画面を切り替えるまでしばらくお待ち下さい。\n</body>"));
	}
}
