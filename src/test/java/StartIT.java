/*
 * Launches a second proxy after placing an A Bone folder, then checks that its console, from its
 * own banner on, reports the folder and both boards as reachable.
 */
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartIT
{
	@After
	public void clean() { Proxy.clean(); }

	@Test
	public void printsBannerPortReaderFolderAndBoardChecks() throws Exception
	{
		Proxy.start();
		Proxy.write("ABone.txt", "AB\r\n");
		Proxy.write("AB\\conf\\OtherBBS\\GetResList.txt", "");
		int p = Proxy.launch();
		String c = Proxy.console();
		// lastIndexOf skips the banner printed by the proxy that start() launched.
		c = c.substring(c.lastIndexOf("MProxy version 0.01e(20060531)\nPortNo=" + p + "\n"));
		assertTrue(c, c.contains("ABone Folder OK\n"));
		assertTrue(c, c.contains("まちBBSに接続可能です\n"));
		assertTrue(c, c.contains("JBBS@したらばに接続可能です\n"));
	}
}
