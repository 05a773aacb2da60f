/*
 * Sends dat reads with Range: bytes=200- through the proxy as three readers: a plain one, Live2ch
 * (folder named in Live2ch.txt, count in its .idx) and A Bone (folder named in ABone.txt, count in
 * GetResList.txt). Each reply must hold only the responses past that count, with deleted ones
 * padded, after that reader's marker line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A dat read with a Range header asks the board only for what the reader lacks, by the count the
 * reader's own files give, and starts the reply with the reader's marker.
 */
public class DeltaIT
{
	static final String URL = "http://www.machi_.to/tokyo/bbs1/dat/1000.dat";
	static final String L1 = "名無しさん<>sage<>2006/05/31(水) 12:00 ID:aBcD1234<> 東京の話 <>まちBBSのテスト\n";
	static final String L2 = "名無しさん<><>2006/05/31(水) 12:05 ID:eFgH5678<> 新宿です <>\n";
	/**
	 * The line put in place of a response number that the board's page does not show, so that
	 * later lines keep their numbers.
	 */
	static final String PAD = " <><><> <>\n";
	static final String L4 = "名無しさん<><>2006/05/31(水) 12:20 ID:iJkL9012<> 渋谷です <>\n";

	@BeforeClass
	public static void start() throws Exception { Proxy.start(); }

	@After
	public void clean() { Proxy.clean(); }

	@Test
	public void plainReaderHasCountZero() throws Exception
	{
		assertEquals("\n" + PAD + "名無しさん<><>2006/05/31(水) 08:10 (Ef56Gh78)<> こんにちは <>\n",
				Proxy.whole(Proxy.get("http://game.jbbs.net/bbs2/dat/1100000001.dat", Proxy.UA, "Range: bytes=200-")));
	}

	@Test
	public void live2chCountComesFromItsIdxFile() throws Exception
	{
		Proxy.write("Live2ch.txt", "L2\r\n");
		Proxy.write("L2\\log\\www.machi_.to_tokyo\\bbs1\\1000.idx", "1000\t2006\tx\t2\t0\r\n");
		// The .idx's fourth field, 2, says responses 1 and 2 are held, so only 3 (as padding) and
		// 4 come back.
		assertEquals("\n" + PAD + L4, Proxy.whole(Proxy.get(URL, "Monazilla/1.00 Live2ch/1.19", "Range: bytes=200-")));
	}

	@Test
	public void aBoneCountComesFromGetResListAndItsMarkerIsKept() throws Exception
	{
		Proxy.write("ABone.txt", "AB\r\n");
		Proxy.write("AB\\conf\\OtherBBS\\GetResList.txt", "http://www.machi_.to/tokyo/bbs1/dat/1000.dat=1\t2006\r\n");
		assertEquals(">\n" + L2 + PAD + L4, Proxy.whole(Proxy.get(URL, "Monazilla/1.00 (A Bone/1.0)", "Range: bytes=200-")));
	}
}
