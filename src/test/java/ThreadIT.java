/*
 * Fetches dat files of boards of types 1, 2 and 4 through the proxy, which builds them from the
 * boards' thread pages, and compares them line by line; a HEAD on a dat is answered by the proxy
 * itself.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A thread's HTML page converted into dat lines: name<>mail<>date ID<> message <>, title on line 1. */
public class ThreadIT
{

	@BeforeClass
	public static void start() throws Exception { Proxy.start(); }

	@Test
	public void type1WithEucTextThatNeedsTheTable() throws Exception
	{
		// ① is an MS932 row-13 character that plain EUC-JP lacks.
		assertEquals("名無しさん<>sage<>2006/05/30(火) 21:00<> 最初の書きこみです <>したらばのテスト\n"
				+ "とおりすがり<><>2006/05/30(火) 21:05<> ①番目の話題<br>二行目 <>\n",
				Proxy.whole(Proxy.get("http://www.shitaraba.com/game/sg1/dat/1000000001.dat", Proxy.UA)));
	}

	@Test
	public void type2WithItsIdInParentheses() throws Exception
	{
		assertEquals("名無しさん<>sage<>2006/05/31(水) 08:00 (Ab12Cd34)<> おはよう <>JBBSのテスト\n"
				+ "名無しさん<><>2006/05/31(水) 08:10 (Ef56Gh78)<> こんにちは <>\n",
				Proxy.whole(Proxy.get("http://game.jbbs.net/bbs2/dat/1100000001.dat", Proxy.UA)));
	}

	@Test
	public void type4WithIdPrefixAndADeletedResponsePadded() throws Exception
	{
		assertEquals(DeltaIT.L1 + DeltaIT.L2 + DeltaIT.PAD + DeltaIT.L4,
				Proxy.whole(Proxy.get("http://www.machi_.to/tokyo/bbs1/dat/1000.dat", Proxy.UA)));
	}

	@Test
	public void headIsAnsweredByTheProxy() throws Exception
	{
		// There is no Content-Length or Content-Type: the reply ends at its header.
		assertEquals("HTTP/1.0 200 OK\r\nConnection: close\r\n\r\n",
				Proxy.send("HEAD http://www.machi_.to/tokyo/bbs1/dat/1000.dat HTTP/1.1\r\nHost: www.machi_.to\r\n\r\n", "MS932"));
	}
}
