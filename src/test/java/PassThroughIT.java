/*
 * Checks that requests for hosts not listed as boards reach the plain web server and come back
 * unchanged: a GET with a query, a POST body, HEAD, a 304 reply, and a second request on one
 * connection. It also runs the packaged jar under another name in an empty folder, and expects it
 * to report that bbs.txt could not be read while still passing hosts through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hosts that bbs.txt does not list are passed through as they are. */
public class PassThroughIT
{
	/**
	 * The content of a.txt in the board server's www folder; its length is the Content-Length the
	 * reply must carry.
	 */
	static final String FILE = "A file served by the stand-in origin.\n";

	@BeforeClass
	public static void start() throws Exception { Proxy.start(); }

	@Test
	public void getWithQueryComesBackWholeAndTheSessionIsLogged() throws Exception
	{
		String r = Proxy.get("http://localhost/a.txt?x=1&y=2", "curl/8");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\nConnection: close\r\n"));
		assertTrue(r, r.contains("\r\nContent-Length: " + FILE.length() + "\r\n"));
		assertEquals(FILE, Proxy.body(r));

		// Takes the thread name from the last start line, which is the most recent session, so
		// that this session's C->P and end lines can be matched.
		Matcher m = Pattern.compile("(?m)^start\t\t \\d\\d:\\d\\d:\\d\\d\\.\\d{3} (Thread-\\d+)$").matcher(Proxy.console());
		String name = null;
		while (m.find()) name = m.group(1);
		assertTrue(name != null);
		// The end line may be printed after the reply has been read, so this polls for up to 40 ×
		// 50 ms = 2 s.
		for (int i = 0; i < 40 && !Proxy.console().matches("(?s).*\nend\t\t \\S+ " + name + "\n.*"); i++) Thread.sleep(50);
		String c = Proxy.console();
		assertTrue(c, c.matches("(?s).*\nC->P \\(\\d+\\)\t \\S+ " + name + "\n.*"));
		assertTrue(c, c.matches("(?s).*\nend\t\t \\S+ " + name + "\n.*"));
	}

	@Test
	public void postBodyReachesTheOriginAndItsReplyComesBack() throws Exception
	{
		String form = "a=1&b=%82%A0+x";
		String r = Proxy.post("http://localhost/form", "curl/8", form, "MS932");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
		assertEquals(form, Proxy.body(r));
	}

	@Test
	public void headAndNotModifiedEndWithTheirHeader() throws Exception
	{
		String r = Proxy.send("HEAD http://localhost/a.txt HTTP/1.1\r\nHost: localhost\r\n\r\n", "MS932");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("Content-Length: " + FILE.length() + "\r\n"));
		assertEquals("", Proxy.body(r));
		r = Proxy.get("http://localhost/a.txt", "curl/8", "If-Modified-Since: Thu, 31 Dec 2099 00:00:00 GMT");
		assertTrue(r, r.startsWith("HTTP/1.0 304 Not Modified\r\n"));
		assertEquals("", Proxy.body(r));
	}

	@Test
	public void aSecondRequestOnTheConnectionIsReadAfresh() throws Exception
	{
		CommData cd = new CommData();
		// Feeds Comm two whole requests in one stream and captures what it writes toward the
		// server, with no sockets; run() works on the calling thread.
		cd.fromC = new SequenceInputStream(new ByteArrayInputStream(request("first")), new ByteArrayInputStream(request("second")));
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		cd.toS = server;
		new Comm(cd, 0).run();
		String s = server.toString("MS932");
		// The second request must follow the first one's blank line intact, which shows that its
		// header is parsed afresh.
		assertTrue(s, s.startsWith("GET /a.txt?first HTTP/1.1\r\n") && s.contains("\r\n\r\nGET /a.txt?second HTTP/1.1\r\n"));
	}

	static byte[] request(String query)
	{
		return Proxy.getRequest("http://localhost/a.txt?" + query, "curl/8").getBytes();
	}

	@Test
	public void underAnotherJarNameTheMissingBbsTxtIsReportedAndHostsPassThrough() throws Exception
	{
		Path dir = Files.createTempDirectory("mproxy");
		Files.copy(new File("MProxy.jar").toPath(), dir.resolve("MProxy-0.01e.jar"));
		File log = dir.resolve("log").toFile();
		int p = Proxy.freePort();
		// The same hosts file is passed so that the child resolves localhost as this JVM does; its
		// output goes to log, which is read back in MS932.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=MS932",
				"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-jar", "MProxy-0.01e.jar", "" + p)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
		try {
			Proxy.await(p);
			String r = Proxy.send(p, Proxy.getRequest("http://localhost/a.txt", "curl/8"), "MS932");
			assertEquals(FILE, Proxy.body(r));
			String c = new String(Files.readAllBytes(log.toPath()), "MS932");
			assertTrue(c, c.contains("bbs.txt Err"));
		} finally {
			java.destroy();
			for (File f : dir.toFile().listFiles()) f.delete();
			dir.toFile().delete();
		}
	}
}
