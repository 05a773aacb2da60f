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
	static final String UA = "Monazilla/1.00 curl/8";
	static final String MSG = "&MESSAGE=post%81%60%87%40&time=1149000000";

	@BeforeClass
	public static void start() throws Exception { Proxy.start(); }

	static String thread(String url) throws Exception
	{
		return Proxy.whole(Proxy.get(url, UA));
	}

	@Test
	public void type1GoesToTheFixedCgiHostWithKeySuffix() throws Exception
	{
		String r = Proxy.post("http://www.shitaraba.com/game/test/bbs.cgi", UA,
				"submit=%8F%91%82%AB%8D%9E%82%DE&FROM=t1&mail=sage&bbs=sg1&key=1000000002" + MSG, "EUC-JP");
		assertTrue(r, r.contains("<title>書きこみました</title>"));
		String t = thread("http://www.shitaraba.com/game/sg1/dat/1000000002.dat");
		assertTrue(t, t.matches("(?s).*\nt1<>sage<>[^<]+<> post～① <>\n.*"));
	}

	@Test
	public void type3GoesToTheScriptUnderItsDir() throws Exception
	{
		String r = Proxy.post("http://jbbs.shitaraba.com/anime/test/bbs.cgi", UA,
				"submit=%8F%91%82%AB%8D%9E%82%DE&FROM=t3&mail=&bbs=jb3&key=1200000002" + MSG, "EUC-JP");
		assertTrue(r, r.contains("<title>書きこみました</title>"));
		String t = thread("http://jbbs.shitaraba.com/anime/jb3/dat/1200000002.dat");
		assertTrue(t, t.matches("(?s).*\nt3<><>[^<]+<> post～① <>\n.*"));
	}

	@Test
	public void type4SendsDirTbAndRefererAndTheReplyComesBackWhole() throws Exception
	{
		String r = Proxy.post("http://www.machi_.to/tokyo/test/bbs.cgi", UA,
				"submit=%8F%91%82%AB%8D%9E%82%DE&FROM=t4&mail=&bbs=bbs1&key=1001" + MSG, "MS932",
				"Referer: http://www.machi_.to/tokyo/test/read.cgi");
		assertEquals("<html><head><title>書きこみました</title></head><body>書きこみが終わりました。</body></html>\n",
				Proxy.whole(r));
		String t = thread("http://www.machi_.to/tokyo/bbs1/dat/1001.dat");
		assertTrue(t, t.matches("(?s).*\nt4<><>[^<]+<> post～① <>\n.*"));
	}

	@Test
	public void live2chGetsItsConfirmationPage() throws Exception
	{
		String r = Proxy.post("http://www.machi_.to/tokyo/test/bbs.cgi", "Monazilla/1.00 Live2ch/1.19",
				"submit=%8F%91%82%AB%8D%9E%82%DE&FROM=L2&mail=&bbs=bbs1&key=1001" + MSG, "MS932",
				"Referer: http://www.machi_.to/tokyo/test/read.cgi");
		assertTrue(r, r.contains("<body>書きこみが終わりました。<br><br>\n画面を切り替えるまでしばらくお待ち下さい。\n</body>"));
	}
}
