/*
 * Relays one direction of an HTTP exchange between a local client and a web server, chosen by CS
 * (0 client to server, 1 server to client). run collects chunks from CommData.read until the blank
 * line that ends the header block, and hands the header lines to Header. Header records
 * Content-Length, the method and URL or the status, then forwards the headers through StdHeader,
 * or through OtherBBS.ExtHeader when CD.other is set. Body bytes then flow through Content to
 * StdContent or ExtContent. Both directions share one CommData, so Method and url set by the
 * client-side thread also steer the server-side thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

/***************************************************************
	Ｃ<-->Ｐ−−ＨＴＴＰ−−Ｓ
 ***************************************************************/
class Comm extends Thread
{
	int CS;
	final int CS_CS=0;//Client-->Server
	final int CS_SC=1;//Client<--Server

	CommData CD;
	long cont_len=0;
	long cont_recbyte=0;
	String[]TMsg = {"C->S","S->C"};

	Comm(CommData cd, int cs) { CD=cd;CS=cs; }

	////////////////////////////////////////////////////////
	public void run()
	{
		int Status=1;//1:Header 0:Body
		String [] Shead = null;
		byte[] buff=new byte[8192];
		int br=0;
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		while(true){
			// read returns -1 on end of stream or on an I/O error, which ends the loop.
			br = CD.read(CS,buff);
			if(br<0)break;
			if(Status==0){
				cont_recbyte += br;
				CD.DspMsg(TMsg[CS]+"["+cont_recbyte+"/"+cont_len+"]");
			}

			os.write(buff, 0, br);

			if(br!=0){
				if(Status==1){
					// The header end is found in the decoded text, but the body is split off by
					// byte count below.
					int c = os.toString().indexOf("\r\n\r\n");   //ヘッダ処理の終了チェック
					if(c>=0){   //ヘッダ処理終了
						Status=0;
						//Header
						cont_recbyte = 0;
						String ss = os.toString().substring(0, c + 4);
						// Example: with a 120-byte header and 200 bytes buffered, the 80 bytes
						// after the header are the start of the body.
						int sl = ss.getBytes().length;
						Shead = ss.split("\r\n", -1);   //処理にあったヘッダを処理
						Header(CS, Shead);

						if(CS==CS_CS){//クライアント--＞ＳＥＲＶ
							// Requests other than POST have no body, so the stream goes back to
							// header parsing with an empty buffer.
							if(!CD.Method.equals("POST")){Status=1;os.reset();continue;}
						}
						else if (CD.Status.equals("304") || CD.Method.equals("HEAD")) {
							// A 304 reply or a reply to HEAD has no body, so the relay stops after
							// its headers.
							CD.Abort(TMsg[CS]);return;
						}
						byte[] received = os.toByteArray();
						os.reset();
						cont_recbyte = received.length - sl;

						if(cont_recbyte>0){
							os.write(received, sl, (int) cont_recbyte);   //残りのＢｏｄｙを→osへ
							Content(CS, os, Shead);
						}
					}
				}
				else{
					Content(CS,os,Shead);
				}
			}
		}
		// Setting abort lets MProxy's wait loop end and close the sockets.
		CD.abort =true;
	}
	////////////////////////////////////////////////////////
	void Content(int cs,ByteArrayOutputStream os,String[] Shead)
	{
		// A client body is held in os until Content-Length is reached. Example: with length 100
		// and chunks of 60 and 40, nothing is sent after the first chunk, and all 100 bytes are
		// sent after the second. Server bodies are forwarded chunk by chunk.
		boolean eof=((cont_len==0)?false:(cont_recbyte>=cont_len));//cont_len=0が不明の場合
		if(cs==CS_SC || (cs==CS_CS && eof)){
			if(!CD.other)StdContent(cs,os);
			else CD.OB.ExtContent(this,cs,CD,os,Shead,eof);
		}
		if(cs==CS_SC && eof){CD.Abort(TMsg[cs]);}
	}
	////////////////////////////////////////////////////////
	void Header(int cs,String[] Shead){
		//Content-Length取得
		for(int i=0;i<Shead.length-1;i++){
			if(Shead[i].startsWith("Content-Length:")){
				// The value is taken after exactly ": ".
				cont_len=Long.parseLong(Shead[i].split(": ")[1]);
			}
		}
		String[] p = Shead[0].split(" ");

		//[GET /test/imgboard.cgi~ HTTP/1.1]
		if(cs==CS_CS){//クライアント--＞ＳＥＲＶ
			CD.Method = p[0];
			try{
				CD.url = new URL(p[1]);
				// checkBBS gets the URL and headers before CD.other is read below.
				CD.OB.checkBBS(CD, Shead);
			} catch(IOException e){
				System.err.println(CD.TName+":C->P Err");
				CD.abort=true;return;
			}
		}else{
			//[HTTP/1.0 302 Found]
			CD.Status = p[1];
		}
		if(!CD.other)StdHeader(cs,Shead);
		else CD.OB.ExtHeader(this,cs,CD,Shead);
	}
	////////////////////////////////////////////////////////
	void StdHeader(int cs,String[] Shead)
	{
		String ss="";
		// Rewrites the absolute URL to path plus query for the origin server.
		if(cs==CS_CS)ss=Shead[0].split(" ")[0]+
		" "+CD.url.getPath()+((CD.url.getQuery()==null)?"":"?"+CD.url.getQuery())+
		" "+Shead[0].split(" ")[2]+"\r\n";
		else ss=Shead[0]+"\r\n";
		// Example: "GET ...\r\nHost: h\r\n\r\n" splits into ["GET ...","Host: h","",""]. The loop
		// covers indexes 1 and 2, so the empty element adds the blank line that ends the header.
		if(cs==CS_CS)
			for(int i=1;i<Shead.length-1;i++){
				if(!Shead[i].startsWith("Proxy-Connection:")&&
					!Shead[i].startsWith("Connection:")
				){
					ss+=Shead[i]+"\r\n";
				}
			}
		else{
			// Every relayed response is forced to Connection: close, replacing any Connection
			// header.
			ss+="Connection: close\r\n";
			for(int i=1;i<Shead.length-1;i++){
				if(!Shead[i].startsWith("Connection:")){
					ss+=Shead[i]+"\r\n";
				}
			}
		}
		CD.print(cs,ss);
	}
	////////////////////////////////////////////////////////
	void StdContent(int cs,ByteArrayOutputStream os)
	{
		byte[] s= os.toByteArray();
		// Emptying os means the next call sends only bytes that arrived after this one.
		os.reset();
		CD.write(cs,s,0,s.length);
	}
	////////////////////////////////////////////////////////
}
