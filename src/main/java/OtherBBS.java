/*
 * Lets a client that expects dat-style board files talk to servers of several other board kinds,
 * by rewriting requests and converting replies. checkBBS must run first on each request: it looks
 * the host up in bbs.txt, removes underscores from the URL, sets bbstype, bbsenc and DirAdd, picks
 * worktype from the path and any Range header, and chooses a UAgent from the User-Agent. ExtHeader
 * then rewrites the outgoing request line, or on the reply side opens a temporary file and resets
 * datasize. ExtContent rewrites outgoing POST bodies and turns reply bodies into dat or subject
 * lines in that file. On the last chunk it sends rebuilt headers with Content-Length set to
 * datasize, then streams the file.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class OtherBBS {
    /**
     * Comes from the third column of the matching bbs.txt line and selects every URL, POST and
     * parsing format below.
     */
    int bbstype = 0;    //0:対象外 1:したらば 2:JBBS 3:Jbbs(š) 4:MachiBBS
    /**
     * Set in checkBBS from the path suffix; a .dat request that carries a Range header becomes 3.
     */
    int worktype = 0;   //0:その他 1:subject.txt 2:*.dat 3:*.dat(差分) 4:*.cgi
    String BBSTitle = null;  //スレッドタイトル
    /**
     * For range requests it starts at the count ua.ResNo reports, then rises by one for each post
     * written or padded, so it tracks the last post number in the output.
     */
    int ResCnt = 0;         //レス数
    String bbsenc = "";     //文字コード
    /**
     * Fifth column of the matching bbs.txt line, passed to ua.ResNo.
     */
    int DirAdd = 0;         //bbs.txtのディレクトリ付加指定
    ExString exs = null;
    /**
     * The text after "User-Agent: ", kept whole even when it contains spaces.
     */
    String UA = "";
    UAgent ua = null;
    /**
     * Opened on the reply side in ExtHeader, filled by ExtContent, then closed, streamed to the
     * client and deleted once the reply is complete.
     */
    File tmpfile = null;
    FileOutputStream FileBuf = null;
    URL orgurl = null;  //_を除く前の元のURL
    /**
     * Count of bytes written to tmpfile, sent as the rebuilt Content-Length.
     */
    long datasize = 0;

    /**
     * Only sets data.other and the fields above when the host matches a non-zero bbs.txt entry;
     * otherwise the request is left for normal handling, apart from the underscore-free URL.
     */
    void checkBBS(CommData data, String Header[]) {
        BufferedReader in = null;
        JarFile jar = null;
        String str[] = null;

        try {
            //JarFile 経由でbbs.txtを読み出す
            jar = new JarFile("MProxy.jar");
            JarEntry entry = jar.getJarEntry("bbs.txt");
            // Throwing here reaches the same message as an unreadable jar and leaves in null.
            if (entry == null) throw new FileNotFoundException("bbs.txt");
            in = new BufferedReader(new InputStreamReader(jar.getInputStream(entry)));
        } catch (IOException e) {
            System.err.println("bbs.txt Err: " + e.getMessage());
        }
        orgurl = data.url;    //_を除く前のurlを保存
        // Underscores are removed so the real server is reached; orgurl keeps the original for
        // ResNo and the log line.
        String serverfix = data.url.getHost().replaceAll("_", ""); // ホスト名の_を除去
        String path = data.url.getPath();
        String query = data.url.getQuery();

        // The rebuilt URL keeps only host, path and query, so scheme is forced to http and any
        // port is dropped.
        String urlfix = "http://" + serverfix + path + (query != null ? ("?" + query) : "");
        try {
            // On failure data.url keeps the original URL.
            data.url = new URL(urlfix);
        } catch (IOException e) {
        }

        //bbs.txtを読みだしてBBSの種類,文字コードとる。
        try {
            String line;
            // If the jar or its entry cannot be opened, in stays null and no board is listed, so
            // the host is passed through.
            while (in != null && (line = in.readLine()) != null && line.length() != 0) {
                // Columns are split on single spaces: host regex, an unused column, type,
                // encoding, directory flag.
                str = line.split(" ");
                // The first column is used as a regular expression against the whole host, and the
                // first matching line wins.
                if (!serverfix.matches(str[0])) continue;
                bbstype = Integer.parseInt(str[2]);        //0対象外 1したらば 2JBBS 3Jbbs(š) 4MachiBBS
                // Type 0 ends the search without marking the request, so the host passes through.
                if (bbstype == 0) break;    //変換対象サーバでないは処理終っちゃう。

                data.other = true;
                bbsenc = str[3];    //bbstypeと文字コードの設定
                DirAdd = Integer.parseInt(str[4]);  // ディレクトリ付加

                break;
            }
            if (in != null) in.close();
            if (jar != null) jar.close();
        } catch (IOException e) {
        }
        // Nothing below runs for unmarked hosts.
        if (data.other == false) return;    //対象外ならそのまま返す

        //worktypeの設定 1:subject.txt 2:*.dat 3:*.dat(差分) 4:*.cgi
        worktype = (path.endsWith("subject.txt")) ? 1 : (path.endsWith(".dat")) ? 2 : (path.endsWith(".cgi")) ? 4 : 0;
        //User-AgentとRangeを調べる
        for (int i = 0; i < Header.length - 1; i++) {
            if (Header[i].startsWith("User-Agent: ")) {
                // The split limit of 3 keeps spaces in the agent, so "User-Agent: Foo Bar/1.0"
                // gives "Foo Bar/1.0".
                UA = Header[i].split(" ", 3)[2];
            }
            // Range only upgrades a .dat request; other work types ignore it.
            if (Header[i].startsWith("Range:") && worktype == 2) worktype = 3;
        }
        //User-Agentで処理わけ
        if (UA.indexOf("A Bone") >= 0) ua = new ABone();
        else if (UA.indexOf("Live2ch") >= 0) ua = new Live2ch();
        else ua = new UAgent();

        // ResNo tells how many posts the client already holds; the base UAgent returns 0.
        if (worktype == 3) ResCnt = ua.ResNo(orgurl, DirAdd);

        System.out.println("リクエスト:" + orgurl.getPath());
    }

    //別BBS専用Header
    void ExtHeader(Comm comm, int side, CommData data, String Header[]) {
        // Outgoing HEAD gets a local empty 200 and is aborted, GET gets a rewritten request line,
        // POST headers wait for ExtContent.
        if (side == data.CS_CS) {  //クライアント→サーバ向き
            if (data.Method.equals("HEAD")) {  //HEAD Abort
                data.print(data.CS_SC, "HTTP/1.0 200 OK\r\nConnection: close\r\n\r\n");
                data.Abort("S->P");
            } else if (data.Method.equals("GET")) {
                String hdr = "";
                if (worktype == 1) {  // /subject.txt
                    // The query is dropped and HTTP/1.0 used; Range, Accept-Encoding and
                    // Connection are removed so the whole listing comes back unencoded for line
                    // parsing.
                    Header[0] = "GET " + data.url.getPath() + " HTTP/1.0";
                    for (int i = 0; i < Header.length - 1; i++)
                        if (!Header[i].startsWith("Range:") && !Header[i].startsWith("Accept-Encoding:") && !Header[i].startsWith("Connection: ")) {
                            // Host must name the underscore-free server, not the name the client
                            // used.
                            if (Header[i].startsWith("Host:")) Header[i] = "Host: " + data.url.getHost();
                            hdr += Header[i] + "\r\n";
                        }

                    data.print(side, hdr);
                } else {      // /read系
                    // The leading slash gives an empty first element, so "/a/b/c/123.dat" splits
                    // into "", "a", "b", "c", "123.dat".
                    String str[] = data.url.getPath().split("/");
                    // Each type maps the dat path to its read script, dropping ".dat" from the
                    // key. Range requests start after the held posts: with ResCnt 50 the request
                    // asks from post 51.
                    if (bbstype == 1)             // したらば
                        Header[0] = "GET /cgi-bin/read.cgi?bbs=" + str[2] + "&key=" + str[4].substring(0, str[4].length() - 4) + "_1" + ((worktype != 2) ? "&st=" + (ResCnt + 1) + "&notfirst=true" : "") + " HTTP/1.0";
                    else if (bbstype == 2)    // JBBS
                        Header[0] = "GET /bbs/read.pl?BBS=" + str[1] + "&KEY=" + str[3].substring(0, str[3].length() - 4) + ((worktype != 2) ? "&START=" + (ResCnt + 1) + "&NOFIRST=TRUE" : "") + " HTTP/1.0";
                    else if (bbstype == 3 || bbstype == 4) // Jbbs(š) MachiBBS
                        Header[0] = "GET /bbs/read.cgi/" + str[1] + "/" + str[2] + "/" + str[4].substring(0, str[4].length() - 4) + "/" + (ResCnt + 1) + "n-" + " HTTP/1.0";
                    // Same filtering as for subject.txt, but these prefixes include the trailing
                    // space.
                    for (int i = 0; i < Header.length - 1; i++)
                        if (!Header[i].startsWith("Range:") && !Header[i].startsWith("Accept-Encoding: ") && !Header[i].startsWith("Connection: ")) {
                            if (Header[i].startsWith("Host: ")) Header[i] = "Host: " + data.url.getHost();
                            hdr += Header[i] + "\r\n";
                        }
                    data.print(side, hdr);
                }
            } else if (data.Method.equals("POST")) {
            }

        } else {              //サーバ→クライアント向き
            // Except for worktype 4, reply headers are not forwarded here; they are sent by
            // ExtContent once the converted length is known.
            if (worktype != 4) {
                if (worktype == 1) {    // /subject.txt は書き換える
                    try {
                        // The temporary file is named from data.TName, one per connection.
                        tmpfile = new File(data.TName + "_subject.txt");
                        FileBuf = new FileOutputStream(tmpfile);
                    } catch (IOException e) {
                    }
                    datasize = 0;
                } else {        // /dat/*.dat は差分取得への対応のため書き換える
                    try {
                        tmpfile = new File(data.TName + "_tmp.dat");
                        FileBuf = new FileOutputStream(tmpfile);
                    } catch (IOException e) {
                    }
                    datasize = 0;
                    // For range requests the file starts with the agent's marker bytes (a newline
                    // for the base UAgent), counted in datasize.
                    if (worktype == 3) { // User-Agentに応じたAppキーワード出力
                        byte appbuf[] = ua.AppCheckByte();
                        try {
                            FileBuf.write(appbuf, 0, appbuf.length);
                        } catch (IOException e) {
                        }
                        datasize += appbuf.length;
                    }
                }
            } else
                comm.StdHeader(side, Header);
        }

    }

    //別BBS専用Content
    void ExtContent(Comm comm, int side, CommData data, ByteArrayOutputStream Html, String Header[], boolean eof) {
        // Outgoing POST body is rebuilt field by field in the board's naming and encoding, then
        // sent with its own request line and headers.
        if (side == data.CS_CS) {  //クライアントからサーバーへ行く
            // Type 1 posts go to a fixed posting host instead of the read server.
            if (bbstype == 1) {      //したらばは書込先を変更
                try {
                    data.url = new URL("http://cgi.shitaraba.com/cgi-bin/bbs.cgi");
                } catch (MalformedURLException e) {
                    System.err.print("したらば書込鯖エラー");
                    // Only the abort flag is set; the body is still built below.
                    data.abort = true;
                }
            }
            //サーバに上げるPOSTデータ作成
            //書込データを一旦分解し文字コードを変換しておく
            String postdata[] = Html.toString().split("&");
            String hdr = "", cont = "", bbs = "";
            exs = new ExString();
            for (int i = 0; i < postdata.length; i++) {
                // Limit -1 keeps empty values, so "mail=" gives "mail" and "".
                String suball[] = postdata[i].split("=", -1);

                //sidは飛ばす
                if (suball[0].equals("sid")) continue;

                //submit # bbstype==1のときは飛ばす
                if (suball[0].equals("submit")) {
                    // The submit value is replaced by fixed button text encoded in bbsenc; type 1
                    // sends no submit field.
                    if (bbstype != 1) cont = suball[0] + "=" + exs.UrlEncode("書き込む", bbsenc);
                }
                //FROM
                else if (suball[0].equals("FROM")) {
                    // Other types call the name field NAME, and type 1 keeps FROM; the value is
                    // re-encoded into bbsenc.
                    if (bbstype == 1) cont = suball[0] + "=" + exs.UrlEncConvert(suball[1], bbsenc);
                    else cont += "&NAME=" + exs.UrlEncConvert(suball[1], bbsenc);
                }
                //Mail address
                else if (suball[0].equals("mail")) {
                    // Other types use MAIL, type 1 keeps mail.
                    if (bbstype == 1) cont += "&" + suball[0] + "=" + exs.UrlEncConvert(suball[1], bbsenc);
                    else cont += "&MAIL=" + exs.UrlEncConvert(suball[1], bbsenc);
                }
                //Message
                else if (suball[0].equals("MESSAGE")) {
                    cont += "&" + suball[0] + "=" + exs.UrlEncConvert(suball[1], bbsenc);
                }
                //Time
                else if (suball[0].equals("time")) {
                    // time is sent as TIME except for type 1, which omits it.
                    if (bbstype != 1) cont += "&" + suball[0].toUpperCase() + "=" + suball[1].trim();
                }
                //key
                else if (suball[0].equals("key")) {
                    // Type 1 keys get "_1", matching the key form used in its read URL.
                    if (bbstype == 1) cont += "&" + suball[0] + "=" + suball[1].trim() + "_1";  //ひとまず決めうち
                    else cont += "&" + suball[0].toUpperCase() + "=" + suball[1].trim();
                }
                //other
                else {
                    // The board name is kept for the type 4 Referer below.
                    if (suball[0].equals("bbs")) bbs = suball[1].trim();
                    if (bbstype == 1) cont += "&" + suball[0] + "=" + suball[1].trim();
                    else cont += "&" + suball[0].toUpperCase() + "=" + suball[1].trim();
                }
            }

            //POST送信データ数→Header
            String path[] = data.url.getPath().split("/");
            // Type 4 also needs DIR, the first path segment, and an empty TB field.
            if (bbstype == 4) cont += "&DIR=" + path[1] + "&TB="; // for MachiBBS
            // Counted after all fields are added, so Content-Length matches the body sent below.
            int clen = cont.length();
            // Type decides the posting script; type 3 puts the first path segment before /bbs.
            if (bbstype == 1) hdr = "POST /cgi-bin/bbs.cgi HTTP/1.0\r\n"; //したらば
            else if (bbstype == 2) hdr = "POST /bbs/write.cgi HTTP/1.0\r\n"; //JBBS
            else if (bbstype == 3) hdr = "POST /" + path[1] + "/bbs/write.cgi HTTP/1.0\r\n";    //Jbbs(š)
            else if (bbstype == 4) hdr = "POST /bbs/write.cgi HTTP/1.0\r\n";    //MachiBBS

            // Starts at 1 because hdr already holds the new request line; Cookie and Range are
            // dropped.
            for (int i = 1; i < Header.length - 1; i++) {
                //RangeとCookie除去
                if (Header[i].startsWith("Range:") || Header[i].startsWith("Cookie:")) continue;

                if (Header[i].startsWith("Host:")) Header[i] = "Host: " + data.url.getHost();
                //POST送信データ数Headerで置き換え
                if (Header[i].startsWith("Content-Length:")) Header[i] = "Content-Length: " + clen;
                //Refererの置き換え MachiBBS
                if (bbstype == 4 && Header[i].startsWith("Referer:"))
                    Header[i] = "Referer: " + "http://" + data.url.getHost() + "/" + path[1] + "/" + bbs + "/";
                // For type 4 the empty statement drops Accept-Encoding and Accept-charset.
                if (bbstype == 4 && Header[i].startsWith("Accept-Encoding:") ||
                        bbstype == 4 && Header[i].startsWith("Accept-charset:")) ;
                else
                    hdr += Header[i] + "\r\n";
            }
            data.print(side, hdr);
            data.print(side, cont);

            System.out.print(hdr); // for CUI
            System.out.print(cont);

        } else {    //サーバからクライアントへ戻って来たらここにくる

            if (worktype == 1) {  //subject.txt
                // Only complete lines are converted. The bytes after the last LF go back into Html
                // for the next chunk. For example, 10 bytes with LF at index 6 give subsize = 7
                // and leave 3 bytes. With no LF at all, subsize = 0, so no line is converted and
                // every byte waits for the next chunk.
                byte sub[] = Html.toByteArray();
                Html.reset();
                int subsize = -1;
                for (int i = 0; i < sub.length; i++)
                    if (sub[i] == 0x0A) subsize = i;
                subsize++;
                if (sub.length > subsize) Html.write(sub, subsize, sub.length - subsize);

                try {    //sjisを一度Unicode　にして分解
                    exs = new ExString(sub, 0, subsize, bbsenc);
                } catch (UnsupportedEncodingException e) {
                }

                // Splitting an empty string yields one empty element, so s is forced to 0 when no
                // full line arrived.
                String a[] = exs.toString().split("\n");
                int s = (subsize == 0) ? 0 : a.length;

                // On the last chunk types 3 and 4 drop the final line.
                if (eof && (bbstype == 3 || bbstype == 4)) s--;    //Jbbs(š)とMachiBBSは最後の行を削る
                for (int i = 0; i < s; i++) {
                    String str = "";
                    byte out[] = null;
                    //subject抽出
                    //datfile,スレッドタイトル(レス数)
                    if (bbstype == 1) {// したらば
                        // Type 1 lines have fields split by "<>": the first loses its last two
                        // characters and gains .dat, and the third field follows the title in
                        // parentheses.
                        String tb[] = a[i].split("<>");
                        str = tb[0].substring(0, tb[0].length() - 2) + ".dat<>" + tb[1] + " (" + tb[2] + ")\n";
                    } else { // JBBS，Jbbs(š)，MachiBBS
                        // Other types split at the first comma and the first field loses four
                        // characters: "123.cgi,Title(5)" becomes "123.dat<>Title(5)".
                        String tb[] = a[i].split(",", 2);
                        str = tb[0].substring(0, tb[0].length() - 4) + ".dat<>" + tb[1] + "\n";
                    }

                    try {
                        // Output is MS932 whatever bbsenc is, and datasize counts the encoded
                        // bytes.
                        out = str.getBytes("MS932");
                        datasize += out.length;
                        FileBuf.write(out, 0, out.length);
                    } catch (UnsupportedEncodingException e) {
                    } catch (IOException e) {
                    }
                }
                // Headers go out only now because Content-Length must equal the converted size.
                if (eof) { //最後だけHeader弄!
                    String hdr = "";
                    for (int i = 0; i < Header.length - 1; i++) {
                        if (Header[i].startsWith("Content-Length:")) Header[i] = "Content-Length: " + datasize;
                        if (Header[i].startsWith("Connection:")) continue; // Connection置き換え
                        // The element before the last is overwritten with "Connection: close" plus
                        // an extra CRLF, which ends the header block.
                        if (i == Header.length - 2) Header[i] = "Connection: close\r\n";
                        hdr += Header[i] + "\r\n";
                    }
                    data.print(side, hdr);
                    try {
                        // The stream is closed first so all data is in the file before it is read
                        // back in 1024-byte blocks.
                        FileBuf.close();
                        FileInputStream inf = new FileInputStream(tmpfile);
                        byte buf[] = new byte[1024];
                        int len;
                        while (true) {
                            if ((len = inf.read(buf)) == -1) break;
                            data.write(side, buf, 0, len);
                        }
                        inf.close();
                        tmpfile.delete();
                    } catch (IOException e) {
                    }
                }
            }            //dat (*.dat)
            else if (worktype == 2 || worktype == 3) {
                byte out[] = null;
                // Html keeps every unconverted byte, so each call rescans from the start of the
                // retained data.
                byte dat[] = Html.toByteArray();    //dat全体読み込み

                if (dat.length < 4) return;

                int sidx = -1;    //DT開始位置

                // Type 1 pages use upper-case post tags, others lower-case; the loop keeps the
                // last tag found.
                byte[] TAG = (bbstype == 1) ? "DT".getBytes() : "dt".getBytes();    //0x44 0x54
                for (int i = 0; i < dat.length - 3; i++)
                    if (dat[i] == '<' && dat[i + 1] == TAG[0] && dat[i + 2] == TAG[1] && dat[i + 3] == '>')
                        sidx = i;
                //DT開始位置，全体読み込んで確定
                // レス未取得でDT無い場合抜ける
                if (ResCnt == 0 && sidx == -1) return;

                // 末尾(<for / <tab)を含んでいるか判定
                boolean last = false;
                // A "<for" or "<tab" after the last post tag marks the page end. Without it the
                // last post may be incomplete, so sidx stays at its tag and it waits for the next
                // chunk.
                byte[] BFSTR = (bbstype == 1) ? "for".getBytes() : "tab".getBytes();    //0x66 0x6f 0x72
                for (int i = (sidx == -1) ? 0 : (sidx + 4); i < dat.length - 4; i++)
                    if (dat[i] == '<' && dat[i + 1] == BFSTR[0] && dat[i + 2] == BFSTR[1] && dat[i + 3] == BFSTR[2]) {
                        sidx = i;
                        last = true;
                        break;
                    }
                // Reached when posts were already held and neither a post tag nor an end marker
                // was found.
                if (sidx == -1) return; // 区切りが見つからない場合返す

                Html.reset();
                // Bytes from sidx onward are kept for the next call; only earlier bytes are
                // converted.
                if (dat.length > sidx) Html.write(dat, sidx, dat.length - sidx);

                String[] str = null;
                // SJIS→Unicode ->「<dt>」で分解
                try {
                    // Posts are split on the post tag in any case after decoding with bbsenc.
                    str = new ExString(dat, 0, sidx, bbsenc).toString().split("<[dD][tT]>");
                } catch (UnsupportedEncodingException e) {
                }

                // 書き出し
                for (int i = 0; i < str.length; i++) {
                    //スレタイがあったら保存
                    if (str[i].indexOf("<title>") >= 0)
                        BBSTitle = str[0].split("<title>")[1].split("</title>")[0].trim();
                        //差分対応のレス数を求める
                    else if (str[i].toLowerCase().indexOf("<dd>") >= 0) {
                        // Text from the last "<br><br>" onward is cut off.
                        String s = str[i].substring(0, str[i].lastIndexOf("<br><br>"));    //HTML下部に付加データの削除
                        //レス番号
                        int resnum = 0;
                        try {
                            // Types 2 and 3 put the number before the name label; types 1 and 4
                            // between the first ">" and the next "<". A parse failure leaves 0.
                            if (bbstype == 2 || bbstype == 3) // JBBS Jbbs(š)
                                resnum = Integer.parseInt(s.split("名前")[0].trim());
                            else if (bbstype == 1 || bbstype == 4) // したらば MachiBBS
                                resnum = Integer.parseInt(s.split(">")[1].split("<")[0].trim());
                        } catch (NumberFormatException e) {
                        }

                        //差分取得でレス番号が1の場合書き込まない
                        if (worktype == 3 && resnum == 1) continue;

                        //書込
                        ResCnt++;

                        // 抜けレス補完
                        while (ResCnt < resnum) {
                                // Gaps become blank posts: if ResCnt was 4 and post 7 arrives, the
                                // increment gives 5, pads are written for 5 and 6, ResCnt reaches
                                // 7 and post 7 is written.
                                System.out.println("削除レス補完");
                                byte tmp[] = " <><><> <>\n".getBytes();
                                datasize += tmp.length;
                                try {
                                    FileBuf.write(tmp, 0, tmp.length);
                                } catch (IOException e) {
                                }
                            ResCnt++;
                        }
                        //HTML -> dat 形式に
                        String mail = "", user = "", ID = "", time, BE = "";
                        //Mail
                        if (s.split("<[dD][dD]>")[0].indexOf("mailto") > 0)
                            mail = s.split("mailto:", 2)[1].split("\">")[0].trim();
                        //名前,投稿日,ID
                        if (bbstype == 1) { // したらば
                            // Type 1 takes the name from the first bold element and the date from
                            // the third piece of the first line split on an ideographic space plus
                            // space.
                            user = s.split("<B>")[1].split("</B>")[0];
                            time = s.split("<BR>")[0].split("　 ")[2];
                        } else {                // JBBS, Jbbs(š), MachiBBS
                            String u[] = s.split("<dd>")[0].split("投稿日： ");
                            String v[] = u[0].split("<[bB]>");
                            // Two pieces mean one bold tag, so the name is read up to its closing
                            // tag.
                            user = (v.length == 2) ? u[0].split("<[bB]>")[1].split("</[bB]>")[0] : v[1];
                            time = u[1].split("<")[0];
                            // A bracketed ID follows the date; type 4 prefixes "ID:", type 2 wraps
                            // it in parentheses, type 3 keeps it bare.
                            if (u[1].indexOf("[") > 0) {
                                ID = u[1].split("\\[")[1].split("\\]")[0].trim();
                                if (bbstype == 4) ID = "ID:" + ID;    // MachiBBS
                                else if (bbstype == 2) ID = "(" + ID + ")";    // JBBS
                            }
                        }
                        //メッセージ
                        String mesg = s.split("<[dD][dD]>")[1].trim();
                        //font要素が閉じられてない場合閉じる
                        int unclosed = mesg.split("<font", -1).length - mesg.split("</font>", -1).length;
                        // Each split with -1 yields one more piece than matches, so three "<font"
                        // and one "</font>" give 2, and two closing tags are appended.
                        if (unclosed > 0) for (int k = 0; k < unclosed; k++) mesg += "</font>";

                        // Builds a dat line: name<>mail<>date and ID<> message <>, with the thread
                        // title only on post 1.
                        mesg = user + "<>" + mail + "<>" + time + ID + "<> " + mesg + " <>";
                        if (ResCnt == 1) mesg += BBSTitle;
                        mesg += "\n";

                        try {
                            out = mesg.getBytes("MS932");
                            datasize += out.length;
                            FileBuf.write(out, 0, out.length);
                        } catch (UnsupportedEncodingException e) {
                        } catch (IOException e) {
                        }

                    }
                }
                // Runs once the end marker is seen; the header loop pauses 50 ms per line.
                if (last) { //末尾だったらHeader弄って保管してたのファイルから出力
                    String hdr = "";
                    for (int k = 0; k < Header.length - 1; k++) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                        // Length, transfer encoding and connection headers are dropped because the
                        // body is replaced by the file contents.
                        if (Header[k].startsWith("Content-Length:") || Header[k].startsWith("Transfer-Encoding: ") || Header[k].startsWith("Connection:"))
                            continue;
                        // The element before the last is overwritten with Connection, the new
                        // Content-Length and a blank line that ends the headers.
                        if (k == Header.length - 2) Header[k] = "Connection: close\r\nContent-Length: " + datasize + "\r\n";
                        hdr += Header[k] + "\r\n";
                    }
                    data.print(side, hdr);
                    try {
                        FileBuf.close();
                        FileInputStream inf = new FileInputStream(tmpfile);
                        byte buf[] = new byte[1024];
                        int len;
                        while (true) {
                            len = inf.read(buf);
                            if (len <= 0) break;
                            data.write(side, buf, 0, len);
                        }
                        inf.close();
                        tmpfile.delete();
                    } catch (IOException e) {
                    }
                    // The exchange is aborted once the converted file has been sent.
                    data.Abort("S->P");
                }
            } else if (worktype == 4) {
                // After a post, a Live2ch client gets a fixed Shift_JIS confirmation page with a
                // 5-second refresh in place of the server reply; other clients get the server reply.
                if (UA.startsWith("Live2ch")) {
                    String page = "<html>\n<head>\n<title>書きこみました。</title>\n"
                            + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">\n"
                            + "<META content=5;URL=../pcqa/index.html http-equiv=refresh></head>\n"
                            + "<body>書きこみが終わりました。<br><br>\n画面を切り替えるまでしばらくお待ち下さい。\n</body>\n</html>";
                    // The page text is encoded with the platform default charset.
                    byte pagebuf[] = page.getBytes();
                    Html.reset();
                    Html.write(pagebuf, 0, pagebuf.length);
                }
                // Other agents' replies, and the replacement page, go out through the standard
                // path.
                comm.StdContent(side, Html);
            }
        }
    }
}
