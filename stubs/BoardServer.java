/*
 * BoardServer: a STAND-IN for the message-board servers that bbs.txt lists and for a plain web
 * server, so that MProxy can be tried and tested on this machine. It is no board's software: it
 * is written from what MProxy sends and parses. It listens on 127.0.0.1:80 (CommData.connect
 * always dials 80) and holds its threads in memory, seeded at start from boards.txt.
 *  - subject.txt and the thread pages of each family, in its charset (EUC-JP for types 1-3, in
 *    the x-eucJP-Open variant that has the MS932 row-13 characters; MS932 for type 4);
 *  - the write scripts, which append a response and answer with a page titled 書きこみました;
 *  - any other path: files from www/, with HEAD and 304 on If-Modified-Since; a POST there is
 *    answered with its own body.
 * It is built on a plain ServerSocket: MProxy reads "Content-Length:" in that case only, and the
 * JDK's HTTP server writes "Content-length".
 * Start it from the project's root: java stubs/BoardServer.java [data folder, default stubs]
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BoardServer
{
	static final Charset ISO = StandardCharsets.ISO_8859_1;
	static final DateTimeFormatter HTTPDATE = DateTimeFormatter.RFC_1123_DATE_TIME;

	static class Res
	{
		int num;
		String name, mail, date, id, msg;
		Res(int num, String name, String mail, String date, String id, String msg)
		{
			this.num = num; this.name = name; this.mail = mail; this.date = date; this.id = id; this.msg = msg;
		}
	}

	static class Topic
	{
		String title;
		List<Res> res = new ArrayList<>();
		Topic(String title) { this.title = title; }
		int last() { return res.isEmpty() ? 0 : res.get(res.size() - 1).num; }
	}

	static class Board
	{
		int type;
		String dir, bbs;
		Charset cs;
		Map<String, Topic> topics = new LinkedHashMap<>();
		Board(int type, String dir, String bbs)
		{
			this.type = type; this.dir = dir; this.bbs = bbs;
			cs = Charset.forName(type == 4 ? "MS932" : "x-eucJP-Open");
		}
	}

	static final List<Board> boards = new ArrayList<>();
	static File www;

	/** Binds 127.0.0.1:80, then serves from a thread of its own and returns. */
	public static void main(String[] args) throws IOException
	{
		File dir = new File(args.length > 0 ? args[0] : "stubs");
		load(new File(dir, "boards.txt"));
		www = new File(dir, "www");
		ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("BoardServer: 127.0.0.1:80, " + boards.size() + " boards");
		new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	static void load(File f) throws IOException
	{
		Board b = null;
		Topic t = null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] p = line.split("\t", -1);
			if (p[0].equals("board")) boards.add(b = new Board(Integer.parseInt(p[1]), p[2], p[3]));
			else if (p[0].equals("thread")) b.topics.put(p[1], t = new Topic(p[2]));
			else t.res.add(new Res(Integer.parseInt(p[1]), p[2], p[3], p[4], p[5], p[6]));
		}
	}

	static Board find(String bbs)
	{
		for (Board b : boards) if (b.bbs.equals(bbs)) return b;
		return null;
	}

	////////////////////////////////////////////////////////
	static void serve(Socket s)
	{
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c, end = 0;
			// Reads up to the blank line; a connection check sends nothing and is just closed.
			while (end < 4 && (c = in.read()) >= 0) {
				head.write(c);
				end = (c == (end % 2 == 0 ? '\r' : '\n')) ? end + 1 : (c == '\r' ? 1 : 0);
			}
			if (end < 4) return;
			String[] lines = head.toString(ISO).split("\r\n");
			String[] req = lines[0].split(" ");
			Map<String, String> hdr = new HashMap<>();
			for (int i = 1; i < lines.length; i++) {
				int k = lines[i].indexOf(':');
				if (k > 0) hdr.put(lines[i].substring(0, k).trim().toLowerCase(), lines[i].substring(k + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(hdr.getOrDefault("content-length", "0")));
			System.out.println("BoardServer: " + lines[0]);
			synchronized (boards) {
				answer(req[0], req[1], hdr, body, s.getOutputStream());
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("BoardServer: " + e);
		}
	}

	static void answer(String method, String target, Map<String, String> hdr, byte[] body, OutputStream out)
			throws IOException
	{
		int q = target.indexOf('?');
		String path = (q < 0) ? target : target.substring(0, q);
		Map<String, String> query = form((q < 0) ? "" : target.substring(q + 1), ISO);
		String[] seg = path.split("/");
		Board b;
		if (method.equals("POST") && (path.endsWith("/bbs.cgi") || path.endsWith("/write.cgi")))
			post(path, hdr, new String(body, ISO), out);
		else if (path.equals("/cgi-bin/read.cgi") && (b = find(query.get("bbs"))) != null)
			thread(b, query.get("key").replaceFirst("_1$", ""), query.get("st"), query.containsKey("notfirst"), out);
		else if (path.equals("/bbs/read.pl") && (b = find(query.get("BBS"))) != null)
			thread(b, query.get("KEY"), query.get("START"), query.containsKey("NOFIRST"), out);
		else if (path.startsWith("/bbs/read.cgi/") && seg.length == 7 && (b = find(seg[4])) != null)
			thread(b, seg[5], seg[6].replace("n-", ""), false, out);
		else if (path.endsWith("/subject.txt") && seg.length >= 3 && (b = find(seg[seg.length - 2])) != null)
			reply(out, "200 OK", "text/plain", subject(b).getBytes(b.cs), false);
		else
			origin(method, path, hdr, body, out);
	}

	static Map<String, String> form(String s, Charset cs)
	{
		Map<String, String> f = new HashMap<>();
		for (String kv : s.split("&")) {
			String[] p = kv.split("=", 2);
			if (!p[0].isEmpty()) f.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", cs));
		}
		return f;
	}

	static String subject(Board b)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Topic> e : b.topics.entrySet()) {
			Topic t = e.getValue();
			if (b.type == 1) sb.append(e.getKey() + "_1<>" + t.title + "<>" + t.last() + "\n");
			else sb.append(e.getKey() + ".cgi," + t.title + " (" + t.last() + ")\n");
		}
		// Types 3 and 4 close the list with a line that is not a thread.
		if (b.type >= 3) sb.append("0.cgi,スレッド数 (" + b.topics.size() + ")\n");
		return sb.toString();
	}

	/** A thread page from response start on; response 1 too, unless nofirst. */
	static void thread(Board b, String key, String start, boolean nofirst, OutputStream out) throws IOException
	{
		Topic t = b.topics.get(key);
		if (t == null) {
			reply(out, "404 Not Found", "text/html", "<html><body>no thread</body></html>".getBytes(ISO), false);
			return;
		}
		int st = (start == null || start.isEmpty()) ? 1 : Integer.parseInt(start);
		String bold = (b.type == 1) ? "B" : "b";
		StringBuilder sb = new StringBuilder("<html><head><title>" + t.title + "</title></head><body>\n<dl>\n");
		for (Res r : t.res) {
			if (r.num == 1 ? nofirst : r.num < st) continue;
			String name = "<" + bold + ">" + r.name + "</" + bold + ">";
			if (!r.mail.isEmpty()) name = "<a href=\"mailto:" + r.mail + "\">" + name + "</a>";
			String anchor = "<a name=\"" + r.num + "\">" + r.num + "</a>";
			if (b.type == 1) {
				sb.append("<DT>" + anchor + " 名前：" + name + "　 投稿日：　 " + r.date + "<BR><DD> " + r.msg + " <br><br>\n");
			} else {
				String id = r.id.isEmpty() ? "" : " <font size=1>[ " + (b.type == 3 ? "ID:" : "") + r.id + " ]</font>";
				sb.append("<dt>" + (b.type == 4 ? anchor : r.num) + " 名前：" + name + " 投稿日： " + r.date + id
						+ "<br><dd> " + r.msg + " <br><br>\n");
			}
		}
		sb.append("</dl>\n");
		if (b.type == 1) sb.append("<form method=\"POST\" action=\"/cgi-bin/bbs.cgi\"><input type=\"submit\" value=\"書き込む\"></form>\n");
		else sb.append("<table><tr><td>" + t.res.size() + " responses</td></tr></table>\n");
		sb.append("</body></html>\n");
		reply(out, "200 OK", "text/html", sb.toString().getBytes(b.cs), false);
	}

	/** The write scripts, under the field names and at the paths each family's form uses. */
	static void post(String path, Map<String, String> hdr, String raw, OutputStream out) throws IOException
	{
		Map<String, String> f = form(raw, ISO);
		Board b = find(f.containsKey("bbs") ? f.get("bbs") : f.get("BBS"));
		if (b == null) {
			reply(out, "404 Not Found", "text/html", "<html><body>no board</body></html>".getBytes(ISO), false);
			return;
		}
		f = form(raw, b.cs);
		String[] fields = (b.type == 1) ? new String[] {"bbs", "key", "FROM", "mail", "MESSAGE"}
				: (b.type == 4) ? new String[] {"BBS", "KEY", "NAME", "MAIL", "MESSAGE", "TIME", "DIR", "TB"}
				: new String[] {"BBS", "KEY", "NAME", "MAIL", "MESSAGE", "TIME"};
		String script = (b.type == 1) ? "/cgi-bin/bbs.cgi" : (b.type == 3) ? "/" + b.dir + "/bbs/write.cgi" : "/bbs/write.cgi";
		String error = path.equals(script) ? null : "書きこみ先が違います";
		for (String k : fields) if (error == null && !f.containsKey(k)) error = k + "がありません";
		Topic t = (error != null) ? null : b.topics.get(b.type == 1 ? f.get("key").replaceFirst("_1$", "") : f.get("KEY"));
		if (error == null && t == null) error = "スレッドがありません";
		if (error == null && f.get("MESSAGE").isEmpty()) error = "本文がありません";
		if (error == null && b.type == 4 && !(f.get("DIR").equals(b.dir)
				&& hdr.getOrDefault("referer", "").endsWith("/" + b.dir + "/" + b.bbs + "/")))
			error = "リファラが違います";
		String title = "書きこみました";
		if (error == null) {
			String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			t.res.add(new Res(t.last() + 1, html(f.get(b.type == 1 ? "FROM" : "NAME")),
					html(f.get(b.type == 1 ? "mail" : "MAIL")), date, "", html(f.get("MESSAGE"))));
		} else title = "ＥＲＲＯＲ";
		String page = "<html><head><title>" + title + "</title></head><body>"
				+ (error == null ? "書きこみが終わりました。" : error) + "</body></html>\n";
		reply(out, "200 OK", "text/html", page.getBytes(b.cs), false);
	}

	static String html(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r\n", "\n").replace("\n", "<br>");
	}

	/** The plain web server. */
	static void origin(String method, String path, Map<String, String> hdr, byte[] body, OutputStream out)
			throws IOException
	{
		boolean head = method.equals("HEAD");
		if (method.equals("POST")) {
			reply(out, "200 OK", hdr.getOrDefault("content-type", "application/octet-stream"), body, false);
			return;
		}
		File f = new File(www, URLDecoder.decode(path, StandardCharsets.UTF_8));
		if (path.contains("..") || !f.isFile()) {
			reply(out, "404 Not Found", "text/plain", "not found\n".getBytes(ISO), head);
			return;
		}
		long mod = f.lastModified() / 1000 * 1000;
		String lm = "Last-Modified: " + HTTPDATE.format(Instant.ofEpochMilli(mod).atZone(ZoneOffset.UTC));
		String ims = hdr.get("if-modified-since");
		if (ims != null && ZonedDateTime.parse(ims, HTTPDATE).toInstant().toEpochMilli() >= mod) {
			reply(out, "304 Not Modified", null, null, false, lm);
			return;
		}
		String type = f.getName().endsWith(".html") ? "text/html" : "text/plain";
		reply(out, "200 OK", type, Files.readAllBytes(f.toPath()), head, lm);
	}

	/** Always HTTP/1.0 with Connection: close, and Content-Length wherever there is a body. */
	static void reply(OutputStream out, String status, String type, byte[] body, boolean head, String... extra)
			throws IOException
	{
		StringBuilder h = new StringBuilder("HTTP/1.0 " + status + "\r\n");
		if (type != null) h.append("Content-Type: " + type + "\r\n");
		for (String x : extra) h.append(x + "\r\n");
		if (body != null) h.append("Content-Length: " + body.length + "\r\n");
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes(ISO));
		if (body != null && !head) out.write(body);
		out.flush();
	}
}
