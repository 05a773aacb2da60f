/*
 * Fetches subject.txt of converted boards and checks each line as key.dat<>title (count). It also
 * feeds OtherBBS.ExtContent a partial chunk directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** subject.txt of a converted board, built from the board's thread list. */
public class ThreadListIT
{
	@BeforeClass
	public static void start() throws Exception { Proxy.start(); }

	@Test
	public void type1KeysLoseTheirSuffixAndCountsGoInParentheses() throws Exception
	{
		String b = Proxy.whole(Proxy.get("http://www.shitaraba.com/game/sg1/subject.txt", Proxy.UA));
		// The second thread's count varies, because posts from other tests add to it.
		assertTrue(b, b.matches("1000000001.dat<>したらばのテスト \\(2\\)\n1000000002.dat<>書きこみ用 \\(\\d+\\)\n"));
	}

	@Test
	public void type4DropsTheClosingLine() throws Exception
	{
		String b = Proxy.whole(Proxy.get("http://www.machi_.to/tokyo/bbs1/subject.txt", Proxy.UA));
		// The board's list ends with a 0.cgi count line, which must not appear here.
		assertTrue(b, b.matches("1000.dat<>まちBBSのテスト \\(4\\)\n1001.dat<>書きこみ用 \\(\\d+\\)\n"));
	}

	@Test
	public void aChunkWithoutALineFeedWaitsForTheRestOfItsLine() throws Exception
	{
		OtherBBS ob = new OtherBBS();
		ob.worktype = 1;
		ob.bbstype = 3;
		ob.bbsenc = "EUC-JP";
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		html.write("1200000001.cgi,JBBSしたらばのテスト (1)".getBytes("EUC-JP"));
		int n = html.size();
		ob.ExtContent(null, 1, new CommData(), html, new String[0], false);
		// A chunk without a line feed is held back, so html keeps its size n.
		assertEquals(n, html.size());
	}
}
