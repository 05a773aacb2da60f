import static org.junit.Assert.assertTrue;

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
		assertTrue(b, b.matches("1000000001.dat<>したらばのテスト \\(2\\)\n1000000002.dat<>書きこみ用 \\(\\d+\\)\n"));
	}

	@Test
	public void type4DropsTheClosingLine() throws Exception
	{
		String b = Proxy.whole(Proxy.get("http://www.machi_.to/tokyo/bbs1/subject.txt", Proxy.UA));
		assertTrue(b, b.matches("1000.dat<>まちBBSのテスト \\(4\\)\n1001.dat<>書きこみ用 \\(\\d+\\)\n"));
	}
}
