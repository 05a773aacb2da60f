import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts the stand-in boards and a proxy through MProxy.main once per test JVM, and
 * talks to the proxy as a reader does. The working folder is target/, which holds MProxy.jar.
 */
class Proxy
{
	/** A plain reader: no stored counts of its own. */
	static final String UA = "Monazilla/1.00 curl/8";
	static int port;
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	static final List<File> made = new ArrayList<>();

	static synchronized void start() throws Exception
	{
		// A nonzero port means the proxy is already running, since each test class calls start()
		// once per JVM.
		if (port != 0) return;
		final PrintStream out = System.out;
		// System.out is copied into console so tests can read the proxy's log, and console has its
		// own lock because proxy threads write while tests read.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b)
			{
				synchronized (console) { console.write(b); }
				out.write(b);
			}
		}, true, "MS932"));
		// The path is relative to target/, the working folder.
		BoardServer.main(new String[] {"../stubs"});
		port = launch();
	}

	/** MProxy.main on a free port, as its command line runs it; returns once it listens. */
	static int launch() throws Exception
	{
		int p = freePort();
		Thread t = new Thread(() -> {
			// main blocks while serving, and the daemon thread lets the JVM exit. A failed start
			// only shows when await gives up.
			try { MProxy.main(new String[] {Integer.toString(p)}); } catch (IOException e) { }
		});
		t.setDaemon(true);
		t.start();
		return await(p);
	}

	static int freePort() throws IOException
	{
		// The port is free again once the socket closes, so another process could take it before
		// the proxy binds.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** Returns p once a proxy listens on it. */
	static int await(int p) throws Exception
	{
		// Gives up after 200 × 50 ms = 10 s.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", p)) { return p; } catch (IOException e) { Thread.sleep(50); }
		}
		throw new IOException("MProxy did not listen on " + p);
	}

	static String console() throws IOException
	{
		synchronized (console) { return console.toString("MS932"); }
	}

	/** Sends a whole request and returns all the proxy answers until it closes, decoded in cs. */
	static String send(String request, String cs) throws IOException
	{
		return send(port, request, cs);
	}

	static String send(int port, String request, String cs) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			// Requests are always MS932; cs only decodes the reply.
			s.getOutputStream().write(request.getBytes("MS932"));
			// Reads until the proxy closes. The 20 s timeout turns a hang into a
			// SocketTimeoutException.
			return new String(s.getInputStream().readAllBytes(), cs);
		}
	}

	static String get(String url, String agent, String... headers) throws IOException
	{
		return send(getRequest(url, agent, headers), "MS932");
	}

	static String getRequest(String url, String agent, String... headers)
	{
		return "GET " + url + " HTTP/1.1\r\n" + head(url, agent, headers) + "\r\n";
	}

	static String post(String url, String agent, String form, String cs, String... headers) throws IOException
	{
		return send("POST " + url + " HTTP/1.1\r\n" + head(url, agent, headers)
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form, cs);
	}

	static String head(String url, String agent, String... headers)
	{
		String h = "Host: " + url.split("/")[2] + "\r\nUser-Agent: " + agent + "\r\n";
		for (String x : headers) h += x + "\r\n";
		return h;
	}

	static String body(String reply)
	{
		// With no blank line, indexOf gives -1, so the body starts at index 3.
		return reply.substring(reply.indexOf("\r\n\r\n") + 4);
	}

	/** The body of a reply whose Content-Length counts it to the byte. */
	static String whole(String reply) throws IOException
	{
		String b = body(reply);
		// Bytes in MS932, not chars, are compared: "こんにちは" counts as 10.
		if (!reply.contains("\r\nContent-Length: " + b.getBytes("MS932").length + "\r\n"))
			throw new AssertionError("Content-Length does not count the body:\n" + reply);
		return b;
	}

	/** A reader's file in the working folder; clean() removes it. */
	static void write(String name, String text) throws IOException
	{
		// Where "\" is not a path separator, a name like "AB\conf\..." is a single file in the
		// working folder.
		File f = new File(name);
		made.add(f);
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes("MS932")); }
	}

	static void clean()
	{
		for (File f : made) f.delete();
		made.clear();
	}
}
